package res;

/** The table of the same name in app.resids. */
public abstract class StringIds extends app.resids.StringIds {}
