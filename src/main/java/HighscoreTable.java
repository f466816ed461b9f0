/**
 * The high-score list, best first once finish() has run.
 */
public final class HighscoreTable {

	private String[] names = new String[10];
	private int[] scores = new int[10];
	private int count;

	public void addScore(String name, int score) {
		if (count == names.length) {
			String[] n = new String[count * 2];
			int[] s = new int[count * 2];
			System.arraycopy(names, 0, n, 0, count);
			System.arraycopy(scores, 0, s, 0, count);
			names = n;
			scores = s;
		}
		names[count] = name;
		scores[count] = score;
		count++;
	}

	/** Sorts the entries, best first. */
	public void finish() {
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
