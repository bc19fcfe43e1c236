// The indicator that marks the selected answer on the results panel.
public class SelectionIndicator extends Indicator {
}
