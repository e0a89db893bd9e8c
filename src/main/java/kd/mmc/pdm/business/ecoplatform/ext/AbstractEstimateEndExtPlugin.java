package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.Set;

/**
 * 评估完毕扩展插件：参数ECNEstimateEndExecPlugin指定的类继承本类，
 * 评估状态更新后以更新的变更分录ID执行
 */
public abstract class AbstractEstimateEndExtPlugin {

    /**
     * @param ecoBomEntryIdSet 更新的变更分录ID
     * @return 执行结果
     */
    public abstract String exec(Set<Long> ecoBomEntryIdSet);
}
