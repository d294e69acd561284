package app.resids;

/** The resource tables under one name: each nested table is the table of the same name in app.resids. */
public final class AppResources {
    public abstract static class ColorResources extends app.resids.ColorResources {}
    public abstract static class DimenResources extends app.resids.DimenResources {}
    public abstract static class Drawable2 extends app.resids.Drawable2 {}
    public abstract static class LayoutIds extends app.resids.LayoutIds {}
    public abstract static class StringIds2 extends app.resids.StringIds2 {}
    public abstract static class ViewIds extends app.resids.ViewIds {}
}
