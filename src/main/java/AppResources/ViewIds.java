package AppResources;

/** The table of the same name in app.resids. */
public abstract class ViewIds extends app.resids.ViewIds {}
