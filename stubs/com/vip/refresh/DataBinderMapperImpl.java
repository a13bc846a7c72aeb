// Stands in for the data binding mapper of the com.vip.refresh library, which has no binding layouts.
package com.vip.refresh;

import androidx.databinding.MergedDataBinderMapper;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
