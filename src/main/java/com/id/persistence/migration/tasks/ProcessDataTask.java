/*
 * Base for data-fixing tasks that track a numeric fix level in a stored meta-info entry.
 * getMetaInfo loads the entry, or creates it at "0". executeContentFixes then applies each missing
 * level's fixes in ascending order, committing after each level.
 */
package com.id.persistence.migration.tasks;

import com.id.persistence.MetaInfoManager;
import com.id.persistence.jpa.MetaInfo;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ProcessDataTask extends AbstractMigrationTask
{

	public ProcessDataTask(String persistenceUnit)
	{
		super(persistenceUnit);
	}

	public boolean canRunInChronologicalOrder()
	{
		return false;
	}

	protected MetaInfo getMetaInfo(MetaInfoManager metaInfoManager, String key)
	{
		MetaInfo info;
		// A new entry is persisted with "0", so a first run applies all levels from 1 up.
		if (metaInfoManager.exists(key))
		{
			info = metaInfoManager.get(key);
		}
		else
		{
			info = new MetaInfo();
			info.setKey(key);
			info.setValue("0");
			metaInfoManager.persist(info);
		}
		return info;
	}

	protected void executeContentFixes(MetaInfoManager metaInfoManager, MetaInfo metaInfo, Integer fixLevelBefore, Map<Integer, List<Runnable>> fixes, Integer fixLevelNow, Logger logger)
	{

		if (fixLevelBefore.equals(fixLevelNow))
		{
			return;
		}

		// Level i + 1 uses the fixes stored under key i. For example, going from level 1 to 3 runs
		// fixes.get(1) and then fixes.get(2). When before is above now, nothing runs.
		for (int i = fixLevelBefore; i < fixLevelNow; i++)
		{

			logger.info("Fix-Level: " + (i + 1));

			List<Runnable> fixRunnables = fixes.get(i);

			applyFixesList(metaInfoManager, metaInfo, logger, i, fixRunnables);

			logger.info("finished.");

			metaInfo.setValue(String.valueOf(fixLevelNow));

		}

	}

	private static void applyFixesList(MetaInfoManager metaInfoManager, MetaInfo metaInfo, Logger logger, int i, List<Runnable> fixRunnables)
	{
		if (fixRunnables != null)
		{
			for (Runnable r : fixRunnables)
			{
				String fixName = "Fix " + r.getClass().getSimpleName();
				logger.info(fixName + " started.");
				r.run();
				logger.info(fixName + " finished.");
			}

			metaInfo.setValue(Integer.toString(i + 1));

			// The level is committed, then a new transaction is begun, so a transaction must
			// already be open when this is called.
			metaInfoManager.commit();
			metaInfoManager.begin();
		}
	}

}
