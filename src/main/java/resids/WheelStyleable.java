package resids;

/** Wheel's styleable attributes: the attribute array and the index of each attribute in it. */
public abstract class WheelStyleable {
    public static int[] Wheel = com.alvira.datingapp.R.styleable.Wheel;
    public static int Wheel_wheelPrimaryColor = com.alvira.datingapp.R.styleable.Wheel_wheelPrimaryColor;
    public static int Wheel_wheelSecondaryColor = com.alvira.datingapp.R.styleable.Wheel_wheelSecondaryColor;
    public static int Wheel_wheelTextPrimaryColor = com.alvira.datingapp.R.styleable.Wheel_wheelTextPrimaryColor;
    public static int Wheel_wheelTextSecondaryColor = com.alvira.datingapp.R.styleable.Wheel_wheelTextSecondaryColor;
}
