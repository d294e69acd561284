package AppResources;

/** The table of the same name in app.resids. */
public abstract class LayoutIds extends app.resids.LayoutIds {}
