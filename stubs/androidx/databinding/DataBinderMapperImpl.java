// Stands in for the androidx.databinding.DataBinderMapperImpl that data binding generates in the
// app: it merges the app module's mapper, which lists the other modules' mappers.
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("com.solviria.app.DataBinderMapperImpl");
        addMapper("databinding.DataBinderMapperImpl");
    }
}
