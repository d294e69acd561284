package AppResources;

/** The table of the same name in app.resids. */
public abstract class Drawable2 extends app.resids.Drawable2 {}
