package androidx.databinding;

/**
 * The component interface the data binding compiler would generate (Java: ViewDataBinding's class
 * file refers to it); the app has no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
