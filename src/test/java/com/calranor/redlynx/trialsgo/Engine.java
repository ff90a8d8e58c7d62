package com.calranor.redlynx.trialsgo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLog;

/** What the engine stand-in was told, read from its log lines. */
final class Engine
{
	/** Waits up to ten seconds for at least count lines, and returns all of them. */
	static List<String> lines(int count) throws InterruptedException
	{
		return waitFor(lines -> lines.size() >= count);
	}

	/** Waits up to ten seconds for the given line, and returns all lines. */
	static List<String> linesUntil(String last) throws InterruptedException
	{
		return waitFor(lines -> lines.contains(last));
	}

	private static List<String> waitFor(Predicate<List<String>> done) throws InterruptedException
	{
		List<String> lines = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			lines.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
				lines.add(item.msg);
			if (done.test(lines))
				break;
		}
		return lines;
	}
}
