package androidx.lifecycle.viewmodel.savedstate;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    /**
     * The {@link androidx.savedstate.SavedStateRegistryOwner} Tag ({@link androidx.lifecycle.ViewTreeSavedStateRegistryOwner}).
     * It has to be the same value as {@link androidx.lifecycle.viewmodel.savedstate.R.id#view_tree_saved_state_registry_owner lifecycle_viewmodel_savedstate:view_tree_saved_state_registry_owner}.
     * 
     */
    public static final int view_tree_saved_state_registry_owner = 0x7f0b034c;

    public static final int view_tree_view_model_store_owner = 0x7f0b034d;
  }
}
