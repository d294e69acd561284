package AppResources;

/** The table of the same name in app.resids. */
public abstract class AnimResources extends app.resids.AnimResources {}
