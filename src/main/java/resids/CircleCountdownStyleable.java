/*
 * Gives names outside the generated R to CircleCountdown's attribute array and to each attribute's
 * index in it, for reading them from a TypedArray.
 */
package resids;

/** CircleCountdown's styleable attributes: the attribute array and the index of each attribute in it. */
public abstract class CircleCountdownStyleable {
    /**
     * These fields are not final, so each is read when the class is initialized instead of being
     * inlined as a constant.
     */
    public static int[] ATTRS = com.alvira.datingapp.R.styleable.CircleCountdown;
    public static int INNER_COLOR = com.alvira.datingapp.R.styleable.CircleCountdown_countdownInnerColor;
    public static int PROGRESS_COLOR = com.alvira.datingapp.R.styleable.CircleCountdown_countdownProgressColor;
    public static int BACKGROUND_COLOR = com.alvira.datingapp.R.styleable.CircleCountdown_countdownBackgroundColor;
    public static int TEXT_COLOR = com.alvira.datingapp.R.styleable.CircleCountdown_countdownTextColor;
    public static int TEXT_SIZE = com.alvira.datingapp.R.styleable.CircleCountdown_countdownTextSize;
    public static int STROKE_WIDTH = com.alvira.datingapp.R.styleable.CircleCountdown_countdownStrokeWidth;
}
