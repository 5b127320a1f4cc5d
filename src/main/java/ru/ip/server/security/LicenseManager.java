/*
 * Enforces license limits across the cluster and reports consumption. Module lists come from
 * LicenseHolder, mapped to LicenseModule constants; whether the license is SaaS, and the union of
 * licensed table names, are computed once when the class initializes. Checks add up what every
 * ONLINE cluster node reports in ClusterStatusCache and throw a LicenseException when one more
 * user would exceed the license. consumeLicense checks the login limit, then runs
 * consumeModuleLicense for each module of the user's role. In SaaS mode module checks are skipped,
 * and modules and tables are resolved per workspace instead of per role.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cluster.ClusterStatusCache;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public final class LicenseManager {

    private static final Log log = Log.getLogger(LicenseManager.class);

    /**
     * Fixed at class initialization from the license loaded then; later hourly reloads in
     * LicenseHolder change neither this flag nor ALL_LICENSED_TABLE_NAMES.
     */
    private static final boolean IS_SAAS_LICENSE;

    private static final List<String> ALL_LICENSED_TABLE_NAMES;

    static {
        final List<LicenseModule> licenseModules = getLicensedModules();
        // True when the license lists either SaaS module, matched by fromString on the module code
        // or the constant name.
        IS_SAAS_LICENSE = licenseModules.contains(LicenseModule.ITSM_SAAS_ADVANCED) || licenseModules.contains(LicenseModule.ITSM_SAAS_BASE);
        ALL_LICENSED_TABLE_NAMES = getLicensedTableNames(getLicensedModules());
    }

    private LicenseManager() {
    }

    public static boolean isIsSaasLicense() {
        return IS_SAAS_LICENSE;
    }

    public static List<String> getAllLicensedTableNames() {
        if (IS_SAAS_LICENSE) {
            // In SaaS mode the table set depends on the workspace of the current context, so it is
            // rebuilt on each call rather than kept.
            return getLicensedTableNames(WorkspaceModulesCache.getInstance().get(ContextUtils.getWorkspaceId()));
        }
        return ALL_LICENSED_TABLE_NAMES;
    }

    /**
     * Collects into a HashSet so a table named by several modules appears once: ITSM_INCIDENT_MGMT
     * and ITSM_REQUEST_MGMT both list task and task_template, and the result holds each once. Null
     * entries and modules with no tables are skipped, and the list order is unspecified.
     */
    private static List<String> getLicensedTableNames(List<LicenseModule> licenseModules) {
        final Set<String> tableNames = new HashSet<>();
        for (final LicenseModule value : licenseModules) {
            if (value != null && !CommonUtils.isEmpty(value.getLicensedTableNames())) {
                tableNames.addAll(value.getLicensedTableNames());
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(tableNames));
    }

    private static List<LicenseModule> getLicensedModules() {
        // Module names that fromString does not recognize are dropped, so the result holds only
        // known constants.
        return LicenseHolder.getInstance().getModules().keySet().stream()
                .map(LicenseModule::fromString)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static List<NodeStatus> getActiveNodeStatusList() {
        // A node whose status is not ONLINE adds nothing to any count built from this list.
        return ServerContext.getInstance().getClusterNodes().stream()
                .map(clusterNode -> ClusterStatusCache.getInstance().get(clusterNode.getEndpointAddress()))
                .filter(nodeStatus -> nodeStatus.getServerStatus() == ServerStatus.ONLINE)
                .collect(Collectors.toList());
    }

    /**
     * Проверка лимита на потребление конкретной лицензии ИС
     *
     * @param licenseModule лицензируемый модуль
     * @param userId ID пользователя, вызвавшего окончательную проверку
     */
    public static void consumeModuleLicense(@NotNull final LicenseModule licenseModule,
                                            @NotNull final Integer userId) {
        // SaaS licenses are not limited per module here.
        if (IS_SAAS_LICENSE) {
            return;
        }
        log.info("consumeModuleLicense for " + licenseModule.getModuleName() + " by userId=" + userId);
        Objects.requireNonNull(userId, "userId can't be null");
        // The upper-cased name is the key used both for the license lookup and for each node's
        // module map.
        final String uModuleName = licenseModule.getModuleName().toUpperCase();

        // The portal module is recorded without any limit check.
        if (LicenseModule.PORTAL.equals(licenseModule)) {
            LicenseCache.getInstance().consumeLicense(uModuleName, userId);
            return;
        }

        final Integer licModuleCount = LicenseHolder.getInstance().getModuleCount(uModuleName);

        // проверка, есть ли вообще соответствующий модуль в лицензии
        if (licModuleCount < 1) {
            log.warn(uModuleName + " module license limit exceeded, max=" + licModuleCount);
            throw LicenseException.getLimitExceededException();
        }

        // общее количество потребляемых лицензий соответствующего модуля по кластеру
        int totalModuleCount = 0;
        for (final NodeStatus clusterStatus : getActiveNodeStatusList()) {
            // A node with no module map adds 0; otherwise the size of its entry for this module is
            // added.
            totalModuleCount += Optional.ofNullable(clusterStatus.getModuleCount())
                    .map(moduleUserMap -> CommonUtils.size(moduleUserMap.get(uModuleName)))
                    .orElse(0);
        }

        // если общее количество потребляемых лицензий + 1 (текущий) > лимита, то выкидываем ошибку
        if (totalModuleCount + 1 > licModuleCount) {
            log.warn(uModuleName + " module license limit exceeded, max=" + licModuleCount + ", totalModuleCount=" + totalModuleCount);
            throw LicenseException.getLimitExceededException();
        }

        LicenseCache.getInstance().consumeLicense(uModuleName, userId);
    }

    /* проверка лимита на потребление активностей от текущей сессии */
    public static void consumeLicense(@NotNull Integer userId) {
        // A null userId returns without any check.
        if (userId == null) {
            return;
        }
        log.info("consumeLicense for userId=" + userId);
        final LicenseHolder licenseHolder = LicenseHolder.getInstance();

        // Per-node counts are summed, so a user active on two nodes is counted twice.
        final Integer totalUserCount = getActiveNodeStatusList().stream()
                .map(nodeStatus -> CommonUtils.size(nodeStatus.getActiveUserIds()))
                .reduce(0, Integer::sum);

        // getUserCount may trigger the hourly license reload before this comparison.
        if (totalUserCount + 1 > licenseHolder.getUserCount()) {
            log.warn("Login license limit exceeded");
            throw LicenseException.getLimitExceededException();
        }

        final User user = CacheManager.getInstance().getUser(userId);
        // Modules are checked in the order the role cache returns them. The first exceeded limit
        // throws and stops the loop, and modules checked before it have already been passed to
        // LicenseCache.
        for (final LicenseModule licenseModule : RoleModulesCache.getInstance().get(user.getRoleId())) {
            consumeModuleLicense(licenseModule, userId);
        }
    }

    /**
     * @return список уникальных ID пользователей, получаемый из статусов всех нод
     */
    private static Set<Integer> getClusterActiveUserIds() {
        // Unlike getClusterActiveUserCount, a user reported by several nodes appears only once
        // here.
        return getActiveNodeStatusList().stream()
                .map(NodeStatus::getActiveUserIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * @return количество активных юзеров на всем кластере
     */
    private static Integer getClusterActiveUserCount() {
        return getActiveNodeStatusList().stream()
                .map(nodeStatus -> CommonUtils.size(nodeStatus.getActiveUserIds()))
                .reduce(0, Integer::sum);
    }

    private static Integer getClusterModuleUserCount(final String moduleName) {
        // Uses the same per-node summing as consumeModuleLicense; upper-casing lets license keys
        // in any case find the node entries.
        final String uModuleName = moduleName.toUpperCase();
        int totalModuleCount = 0;
        for (final NodeStatus clusterStatus : getActiveNodeStatusList()) {
            totalModuleCount += Optional.ofNullable(clusterStatus.getModuleCount())
                    .map(moduleUserMap -> CommonUtils.size(moduleUserMap.get(uModuleName)))
                    .orElse(0);
        }
        return totalModuleCount;
    }

    public static Map<String, Map<String, Integer>> getConsumptionReport() {
        final Map<String, Map<String, Integer>> consumptionReport = new HashMap<>();
        final LicenseHolder licenseHolder = LicenseHolder.getInstance();

        // Each report entry maps active and total; the login entry pairs the summed active users
        // with the license user count.
        consumptionReport.put("LOGIN",
                getActiveVsTotalMap(getClusterActiveUserCount(), licenseHolder.getUserCount()));

        // Keys keep the license's spelling of module names, so a license module named LOGIN would
        // replace the login entry. Limits pass through CastUtils.getIntegerValue because the
        // module map holds strings.
        licenseHolder.getModules().forEach((moduleName, moduleCount) ->
                consumptionReport.put(moduleName, getActiveVsTotalMap(
                        getClusterModuleUserCount(moduleName), CastUtils.getIntegerValue(moduleCount)))
        );

        return consumptionReport;
    }

    private static Map<String, Integer> getActiveVsTotalMap(final Integer activeCnt, final Integer totalCnt) {
        final Map<String, Integer> map = new HashMap<>();
        map.put("active", activeCnt);
        map.put("total", totalCnt);
        return map;
    }

    public static List<LicenseModule> getCurrentUserLicenseModules() {
        return getUserLicenseModules(ContextUtils.getCurrentUser());
    }

    public static List<LicenseModule> getUserLicenseModules(final User user) {
        if (user == null) {
            // A missing user gets a fresh empty list, so callers never receive null.
            return new ArrayList<>();
        }
        // SaaS licenses assign modules per workspace; other licenses assign them per role.
        if (IS_SAAS_LICENSE) {
            return WorkspaceModulesCache.getInstance().get(user.getWorkspaceId());
        } else {
            return RoleModulesCache.getInstance().get(user.getRoleId());
        }
    }
}
