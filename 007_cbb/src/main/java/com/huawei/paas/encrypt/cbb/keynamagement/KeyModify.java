package com.huawei.paas.encrypt.cbb.keynamagement;

/**
 * Implementations are loaded by class name in KeyReplaceTool and need a public no-argument
 * constructor.
 */
public interface KeyModify {
    /**
     * 固定钥匙库Master Key修改
     */
    String MODIFY = "MODIFY";
    /**
     * 固定钥匙库备份
     */
    String BACKUP = "BACKUP";
    /**
     * 固定钥匙库回滚
     */
    String ROLLBACK = "ROLLBACK";

    /**
     * 固定钥匙库Master Key修改
     * @return true（修改成功）;false（修改失败）
     */
    boolean modify();

    /**
     * 固定钥匙库备份
     * @return true（备份成功）;false（备份失败）
     */
    boolean backup();

    /**
     * 固定钥匙库回滚
     * @return true（回滚成功）;false（回滚失败）
     */
    boolean rollback();

}
