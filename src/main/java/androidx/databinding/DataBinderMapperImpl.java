package androidx.databinding;

/** The app's mapper, which DataBindingUtil uses: the app module's mapper and those it depends on. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.ralnotor.troposphere.mycme.DataBinderMapperImpl());
    }
}
