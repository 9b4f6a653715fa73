package com.huawei.paas.encrypt.cbb;

/**
 * 密钥域
 */
public enum DomainId {
    /**
     * 缺省密钥
     */
    COMMON_DEFAULT("common_default", 0),

    /**
     * 公用本地密钥
     */
    COMMON_LOCAL("common_shared", 1),

    /**
     * REDIS本地密钥
     */
    REDIS_LOCAL("redis_shared", 2),

    /**
     * REDIS远程密钥
     */
    REDIS_MGR_REMOTE("redis_shared", 2),

    /**
     * REDIS远程密钥
     */
    REDIS_REMOTE("redis_shared", 2),

    /**
     * SERVICE_TOKEN_LOCAL
     */
    SERVICE_TOKEN_LOCAL("service_token_shared", 3),
    /**
     * 公用本地密钥2
     */
    PROTECT_LOCAL("common_shared", 4),
    /**
     * 公用本地密钥3
     */
    DATASIGN_LOCAL("common_shared", 5),

    /**
     * REMOTE
     */
    COMMON_REMOTE("common_shared", 6),

    /**
     * REMOTE
     */
    COMMON_MGR_REMOTE("common_shared", 6),

    /**
     * 公用共享密钥
     */
    COMMON_SHARED("common_shared", 11),

    /**
     * REDIS共享密钥
     */
    REDIS_SHARED("redis_shared", 12),

    /**
     * SERVICE_TOKEN共享密钥
     */
    SERVICE_TOKEN_SHARED("service_token_shared", 13),

    /**
     * 审计密钥
     */
    AUDITSIGN_LOCAL("auditsign_local", 7);

    /**
     * ID
     */
    private final int domainId;

    /**
     * 密钥名称
     */
    private final String keyName;

    /**
     * @param keyName 密钥名称
     * @param domainId 域ID
     */
    DomainId(String keyName, int domainId) {
        // Key names and IDs are not unique per constant. REDIS_LOCAL, REDIS_MGR_REMOTE and
        // REDIS_REMOTE all give redis_shared and 2. COMMON_REMOTE and COMMON_MGR_REMOTE both give
        // 6. A lookup by ID or name cannot tell these constants apart.
        this.keyName = keyName;
        this.domainId = domainId;
    }

    /**
     * 获取密钥名称
     *
     * @return the myKeyName
     */
    public String getKeyName() {
        return this.keyName;
    }

    /**
     * 获取ID
     *
     * @return the myDomainId
     */
    public int getDomainId() {
        return this.domainId;
    }

}
