package androidx.databinding;

/**
 * The mapper DataBindingUtil starts from (data binding generates it into each app): it holds the
 * mapper of this package's layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.calldorado.android.DataBinderMapperImpl());
  }
}
