/*
 * Routes one credit scheme's bill processing through a pluggable credit plugin, falling back to
 * CreditServiceFacade for each step the plugin does not take over. The constructor chooses the
 * plugin and initializes it. It then lets the plugin register an optional journal builder, archive
 * loader and checker in a shared RegisterServiceArgs. Callers typically use buildJournals, then
 * loadArchives, then check or update. Each of these first looks up the matching registered service
 * and uses the facade when that service is null. The plugin's before and after hooks run around
 * journal building and after archive loading.
 */
package kd.scmc.ccm.business.plugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.service.journal.builder.JournalBuilder;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.event.AfterBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.AfterLoadArchiveArgs;
import kd.scmc.ccm.business.plugin.event.BeforeBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.RegisterServiceArgs;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * 信用插件代理，初始化（INIT）动作时使用重算插件，否则使用单据信用插件
 * 
 */
public class CreditPluginProxy {
	/**
	 * Module-tagged track log for "ccm"; it records a condensed trace of journal building beside
	 * the regular logger.
	 */
	private static final TrackLogService creditTrackLog =  new TrackLogService(CreditPluginProxy.class, "ccm");
	 /**
	  * Built once at class load from the platform's date-time pattern and shared by all instances;
	  * it formats the begin and end timestamps in the track log.
	  */
	 private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());
	private static final Log logger = LogFactory.getLog(CreditPluginProxy.class);
	private CreditScheme scheme;
	private CreditContext context;
	private CreditServiceFacade facade;
	/**
	 * Holds either a recalculate plugin or a bill credit plugin. Returning the recalculate plugin
	 * as ICreditPlugin compiles, so IRecalculatePlugin must be a subtype of ICreditPlugin.
	 */
	private ICreditPlugin plugin;
	/**
	 * Filled in by the plugin during construction; any service left null here makes the matching
	 * method use the facade.
	 */
	private RegisterServiceArgs registerServiceArgs;
	
	public CreditPluginProxy(CreditScheme scheme, CreditContext context, CreditServiceFacade facade) {
		this.scheme = scheme;
		this.context = context;
		this.facade = facade;
		// Order matters: the plugin must exist and be initialized before registerService hands it
		// the args to fill.
		this.plugin = createPluginInstance(scheme, context);
		registerService();
	}
	
	/**
	 * Chooses the plugin strategy by the context's credit action and the entity key. For example,
	 * action "INIT" reads the scheme's recalculate strategy, while any other value, null included,
	 * reads the bill strategy.
	 */
	private ICreditPlugin createPluginInstance(CreditScheme scheme, CreditContext context) {
		long beginCreatePluginInsTime = System.currentTimeMillis();
		logger.info("信用插件调用 createPluginInstance begin: "+ new Date(beginCreatePluginInsTime));
		// The constant is on the left, so a null credit action counts as not INIT instead of
		// throwing.
		boolean isInit = "INIT".equals(context.getCreditAction());
		logger.info("信用插件调用 createPluginInstance isInit ："+isInit);
		if (isInit) {
			RecalculateStrategy recalculateStrategy = scheme.getRecalculateStrategy(context.getEntityKey());
			String pluginType = recalculateStrategy.getPluginType();
			String pluginName = recalculateStrategy.getPluginName();
			// The factory resolves the plugin from the type and name stored in the strategy. init
			// must run before the plugin is used, because later hooks receive only event args.
			IRecalculatePlugin recalculatePlugin = PluginFactory.getRecalculatePlugin(pluginType, pluginName);
			recalculatePlugin.init(scheme, context);
			logger.info("信用插件调用 createPluginInstance recalculatePlugin ："+pluginName+"-----schemeid: "+scheme.getId());
			logger.info("信用插件调用 createPluginInstance recalculatePlugin end ："+new Date(System.currentTimeMillis()));
			return recalculatePlugin;
		} else {
			BillStrategy billSetting = scheme.getBillStrategy(context.getEntityKey());
			String pluginType = billSetting.getPluginType();
			String pluginName = billSetting.getPluginName();
			ICreditPlugin creditPlugin = PluginFactory.getCreditPlugin(pluginType, pluginName);
			creditPlugin.init(scheme, context);
			logger.info("信用插件调用 createPluginInstance creditPlugin ："+pluginName+"-----schemeid: "+scheme.getId());
			logger.info("信用插件调用 createPluginInstance creditPlugin end ："+new Date(System.currentTimeMillis()));
			return creditPlugin;
		}
	}

	private void registerService() {
		// A single args object is kept for the proxy's lifetime, so services the plugin registers
		// here apply to every later call.
		registerServiceArgs = new RegisterServiceArgs(scheme, context);
 		plugin.registerService(registerServiceArgs);
	}
	

	/**
	 * 构造单据事务
	 * @param bills 单据列表
	 * @return 事务组列表
	 */
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
			// The before hook runs ahead of either builder path, so the plugin can prepare state
			// whether or not it supplies its own builder.
			BeforeBuildJournalArgs beforeBuildJournalArgs = new BeforeBuildJournalArgs(scheme, context);
			plugin.beforeBuildJournal(beforeBuildJournalArgs);
			
			List<JournalGroup> journalGroups;
			JournalBuilder journalBuilder = registerServiceArgs.getJournalBuilder();
			// With no plugin builder the facade builds the journals, and each non-null journal's
			// id, archive, entity, bill number, action, operation and amount is logged.
			if (journalBuilder == null) {
				creditTrackLog.info(String.format("credit scheme id:%1d buildJournals begin time:%2s",
						scheme.getId(), formatter.format(LocalDateTime.now())));
				journalGroups = facade.buildJournals(scheme, context, bills);
				// A null result is logged as size 0 and passed on unchanged; callers must allow
				// for a null return.
				if(journalGroups== null){
					logger.info("信用 buildJournals 未调用插件前构造的journalGroups size ：{}",0);
					creditTrackLog.info(String.format("credit buildJournals no invoke plugin journalGroups size:%d",0));
				}else{
					logger.info("信用 buildJournals 未调用插件前构造的journalGroups size ：{}",journalGroups.size());
					creditTrackLog.info(String.format("credit buildJournals no invoke plugin journalGroups size:%d",journalGroups.size()));
					for(JournalGroup journalGroup : journalGroups){
						// Null groups are skipped, but each group's getJournals() is iterated
						// without a null check.
						if(journalGroup!=null){
							for(Journal journal : journalGroup.getJournals()){
								if(journal==null){
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal is null!");
								}else{
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getJournalId：{}",journal.getJournalId());
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getArchiveId：{}",journal.getArchiveId());
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getMainEntityKey()：{}",journal.getMainEntityKey());
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getBillNo：{}",journal.getBillNo());
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getAction：{}",journal.getAction());
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getOp：{}",journal.getOp());
									logger.info("信用 buildJournals 未调用插件前构造的journalGroups 中的journal.getAmount：{}",journal.getAmount());
								}
							}
						}
					}
					creditTrackLog.info("credit buildJournals no invoke plugin journalGroups have journal:"+journalGroups.stream().map(JournalGroup::getJournals).collect(Collectors.toList()));
				}
			} else {
				// A builder supplied by the plugin replaces the facade completely; bills are its
				// only input.
				journalGroups = journalBuilder.buildJournals(bills);
				logger.info("信用 buildJournals 调用插件buildJournals构造的journalGroups size ：{}",journalGroups!=null?journalGroups.size():0);
				creditTrackLog.info("credit buildJournals no invoke plugin journalGroups size 0。");
			}
		
			// The after hook receives the built groups together with the source bills. The method
			// returns its own local list, so changes the plugin makes reach the caller only if it
			// modifies that list in place.
			AfterBuildJournalArgs afterBuildJournalArgs = new AfterBuildJournalArgs(scheme, context);
			afterBuildJournalArgs.setJournalGroups(journalGroups);
			afterBuildJournalArgs.setBills(bills);
			plugin.afterBuildJournal(afterBuildJournalArgs);
			
			logger.info("信用 buildJournals 调用的插件 ："+plugin.getClass());
			creditTrackLog.info("credit buildJournals invoke plugin ："+plugin.getClass());
			// Logs the groups again after the plugin hook, so a maintainer can compare them with
			// the pre-hook dump and see what the plugin changed.
			if(journalGroups!=null){
				logger.info("信用 buildJournals 调用插件后的journalGroups size ：{}",journalGroups.size());
				creditTrackLog.info("credit buildJournals invoke plugin size ："+journalGroups.size());
				for(JournalGroup afterPluginJournalGroup : journalGroups){
					if(afterPluginJournalGroup!=null){
						for(Journal journal : afterPluginJournalGroup.getJournals()){
							if(journal==null){
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal is null");
							}else{
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getJournalId：{}",journal.getJournalId());
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getArchiveId：{}",journal.getArchiveId());
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getMainEntityKey()：{}",journal.getMainEntityKey());
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getBillNo：{}",journal.getBillNo());
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getAction：{}",journal.getAction());
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getOp：{}",journal.getOp());
								logger.info("信用 buildJournals 调用插件后的journalGroups 中的journal.getAmount：{}",journal.getAmount());
							}
						}
					}
				}	
				creditTrackLog.info("credit buildJournals  invoke plugin journalGroups have journal:"+journalGroups.stream().map(JournalGroup::getJournals).collect(Collectors.toList()));
			}else{
				logger.info("信用 buildJournals 调用插件后的journalGroups size ：{}",0);
			}
			logger.info("信用 buildJournals end ："+new Date(System.currentTimeMillis()));
			creditTrackLog.info(String.format("credit scheme id:%1d buildJournals end time:%2s",
					scheme.getId(), formatter.format(LocalDateTime.now())));	
				
		return journalGroups;
	}
	
	/**
	 * 取档
	 * @param dimensionValues 维度值
	 * @return 档案集合
	 */
	public ArchiveCollection loadArchives(List<DimensionValue> dimensionValues) {
		// A registered archive loader replaces the facade lookup for the given dimension values.
		IArchiveLoader archiveLoader = registerServiceArgs.getArchiveLoader();
		ArchiveCollection archives = new ArchiveCollection(scheme);
		if (archiveLoader == null) {
			archives = facade.loadArchives(scheme, dimensionValues);
		} else {
			archives = archiveLoader.loadArchives(scheme, dimensionValues);
		}
		AfterLoadArchiveArgs afterLoadArchiveArgs = new AfterLoadArchiveArgs(scheme, context);
		// The after-load hook receives only the scheme and context, not the loaded collection.
		plugin.afterLoadArchive(afterLoadArchiveArgs);

		return archives;
	}
	
	/**
	 * 校验数据
	 * @param journalGroups 事务组列表
	 * @param archives 档案集合
	 * @return 校验结果
	 */
	public List<CheckResult> check(List<JournalGroup> journalGroups, ArchiveCollection archives) {
		// A plugin checker is called once per journal group, so results keep group order: three
		// groups give three results. An empty list gives an empty result. The facade path checks
		// the whole list in a single call.
		CreditChecker checker = registerServiceArgs.getChecker();
		
		if (checker == null) {
			return facade.check(scheme, journalGroups, archives);
		} else {
			List<CheckResult> results = new LinkedList<>();
			for (JournalGroup journalGroup : journalGroups) {
				results.add(checker.check(journalGroup, archives));
			}
			return results;
		}
	}
	/**
	 * 更新档案
	 * @param journalGroups 事务组列表
	 * @param archives 档案集合
	 * @param isReverse 反向
	 * @return 更新结果
	 */
	public List<CheckResult> update(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isReverse) {
		// Balance updates always go through the facade, one result per group in input order.
		// isReverse is passed unchanged to each updateBalance call.
		List<CheckResult> results = new LinkedList<>();
		for (JournalGroup journalGroup : journalGroups) {
			results.add(facade.updateBalance(journalGroup, archives, isReverse));
		}
		return results;
	}
	
	public List<DynamicObject> loadBills() {
		// Valid only when the proxy was built for the INIT action. With a bill credit plugin the
		// cast throws ClassCastException.
		return ((IRecalculatePlugin) plugin).loadBills();
	}

	public List<String> getRequireFields(String entityKey) {
		// Delegates to the chosen plugin, so the fields required depend on which strategy was
		// picked at construction.
		return plugin.getRequiredFields(entityKey);
	}
}
