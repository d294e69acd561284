package AppResources;

/** The table of the same name in app.resids. */
public abstract class ColorResources extends app.resids.ColorResources {}
