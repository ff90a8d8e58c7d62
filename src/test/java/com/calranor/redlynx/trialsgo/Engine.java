package com.calranor.redlynx.trialsgo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the engine stand-in was told, read from its log lines. */
final class Engine
{
	/** Waits up to ten seconds for at least count lines, and returns all of them. */
	static List<String> lines(int count) throws InterruptedException
	{
		List<String> lines = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			lines.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
				lines.add(item.msg);
			if (lines.size() >= count)
				break;
		}
		return lines;
	}
}
