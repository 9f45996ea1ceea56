package app.update;

public interface VersionItem {
    // 0 = integer item, 1 = string item, 2 = list item
    int getKind();

    boolean isZero();

    /**
     * Returns negative, zero or positive; a null argument stands for a missing item.
     */
    int compareTo(VersionItem other);
}
