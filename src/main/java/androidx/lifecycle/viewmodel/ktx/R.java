package androidx.lifecycle.viewmodel.ktx;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    /**
     * The {@link androidx.lifecycle.ViewModelStoreOwner} Tag ({@link androidx.lifecycle.ViewTreeViewModelStoreOwner}).
     * It has to be the same value as {@link androidx.lifecycle.viewmodel.ktx.R.id#view_tree_view_model_store_owner lifecycle_viewmodel_ktx:view_tree_view_model_store_owner}.
     * 
     */
    public static final int view_tree_view_model_store_owner = 0x7f0b034d;
  }
}
