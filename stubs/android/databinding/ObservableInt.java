/*
 * Stand-in for the data-binding runtime's ObservableInt, which no served package holds: a plain
 * int holder with the two members TintableImageView.bindTint calls. It notifies no observers.
 */
package android.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt() {
    }

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
