// Stands in for the DataBindingComponent that data binding generates for the app: the app declares
// no instance binding adapters, so the component has no getters.
package androidx.databinding;

public interface DataBindingComponent {
}
