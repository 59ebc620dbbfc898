package app.problems;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetProblemSetTest {

	@Test
	public void bundledProblemsKeepTheirStatus() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		AssetProblemSet set = new AssetProblemSet(dir, "020-0001");
		LinkedHashMap<String, TsumegoProblem> problems = set.load();
		assertEquals(Arrays.asList("kill-straight-three.sgf", "live-straight-three.sgf"),
				new ArrayList<>(problems.keySet()));
		assertEquals("hasset:///problems/020-0001/live-straight-three.sgf",
				set.getUri("live-straight-three.sgf").toString());

		TsumegoProblem live = problems.get("live-straight-three.sgf");
		live.setSolved(1);
		set.saveProblem(live);
		// A new AssetProblemSet over the same directory sees the saved value, so the status lives
		// on disk, not in the first set object.
		problems = new AssetProblemSet(dir, "020-0001").load();
		assertEquals(1, problems.get("live-straight-three.sgf").getSolved());
		// Saving one problem leaves the other's status at 0.
		assertEquals(0, problems.get("kill-straight-three.sgf").getSolved());

		set.clear();
		assertEquals(0, set.load().get("live-straight-three.sgf").getSolved());
	}
}
