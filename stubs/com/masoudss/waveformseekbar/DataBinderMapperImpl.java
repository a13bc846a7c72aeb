// Stands in for the data binding mapper of the com.masoudss.waveformseekbar library, which has no binding layouts.
package com.masoudss.waveformseekbar;

import androidx.databinding.MergedDataBinderMapper;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
