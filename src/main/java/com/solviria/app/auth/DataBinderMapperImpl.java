package com.solviria.app.auth;

import androidx.databinding.MergedDataBinderMapper;

/** The data binding mapper of this module, which has no binding layouts. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
