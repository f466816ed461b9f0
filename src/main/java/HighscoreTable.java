/**
 * The high-score list, best first once sortByScore() has run.
 */
public final class HighscoreTable {

	/** Room for the ten entries initHighscores adds. */
	private final String[] names = new String[10];
	private final int[] scores = new int[10];
	private int count;

	public void addScore(String name, int score) {
		names[count] = name;
		scores[count] = score;
		count++;
	}

	/** Sorts the entries, best first. */
	public void sortByScore() {
		for (int i = 1; i < count; i++) {
			for (int j = i; j > 0 && scores[j] > scores[j - 1]; j--) {
				String n = names[j];
				int s = scores[j];
				names[j] = names[j - 1];
				scores[j] = scores[j - 1];
				names[j - 1] = n;
				scores[j - 1] = s;
			}
		}
	}

	public int size() {
		return count;
	}

	public String getName(int i) {
		return names[i];
	}

	public int getScore(int i) {
		return scores[i];
	}
}
