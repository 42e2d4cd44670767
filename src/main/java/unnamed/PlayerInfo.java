package unnamed;

/**
 * This class holds the ratings information of one player at the Fibs server.
 */
public final class PlayerInfo {

	public String playerName;
	public int rating;
	public String experience;
	public boolean isAway;

	/**
	 * Creates a new info object.
	 * 
	 * @param name
	 *            the rated player's name
	 * @param rating
	 *            the player's rating as shown on Fibs
	 * @param experience
	 *            the player's experience as shown on Fibs
	 * @param isAway
	 *            flag if the player is currently away
	 */
	public PlayerInfo(String name, String rating, String experience, boolean isAway) {
		playerName = name;
		this.isAway = isAway;
		// A missing rating is stored as -1, which toString shows as "Unknown".
		if (rating == null) {
			this.rating = -1;
		} else {
			// Any fractional part is cut off before parsing, so "1623.45" gives 1623; any other
			// non-numeric text throws NumberFormatException.
			if (rating.indexOf('.') != -1) {
				rating = rating.substring(0, rating.indexOf('.'));
			}
			this.rating = Integer.parseInt(rating);
		}
		this.experience = experience;
	}

	public final String toString() {
		return playerName + " "
				+ (rating == -1 ? Localizer.translate("Unknown") : "" + rating);
	}
}
