// Stands in for the data binding mapper of the com.vip.list library, which has no binding layouts.
package com.vip.list;

import androidx.databinding.MergedDataBinderMapper;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
