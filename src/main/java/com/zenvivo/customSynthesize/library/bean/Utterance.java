package com.zenvivo.customSynthesize.library.bean;

/** The utterance being processed when an error is reported; the chunk path passes none. */
public class Utterance {
}
