package androidx.databinding;

/**
 * The component data binding generates for an app, with one getter for each binding adapter that
 * needs an instance. This package's layouts use only static adapters, so it has none.
 */
public interface DataBindingComponent {
}
