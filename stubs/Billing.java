/**
 * Stand-in for the outside billing service behind GameUtil.duel (the paid unlock), which can't
 * be had here: no payment is made, so it answers unpaid unless a test sets answer.
 */
public final class Billing {
	/** What request answers: 1 = paid, anything else = not paid. Only a test sets it. */
	public static int answer = 0;

	/**
	 * Both arguments are ignored.
	 */
	public static int request(String from, String to) {
		return answer;
	}
}
