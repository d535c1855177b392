/*
 * Lazily builds one Milvus client shared by all callers, reading host and port from system
 * properties.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;

/**
 * Milvus 客户端工厂：全局共用一个客户端，地址取平台配置 milvus.host、milvus.port
 */
public class MilvusClientFactory {

    private static MilvusServiceClient client;

    private MilvusClientFactory() {
    }

    /**
     * synchronized so concurrent first calls build only one client; a missing or non-numeric port
     * throws NumberFormatException and leaves client null, so the next call tries again.
     */
    public static synchronized MilvusServiceClient getClient() {
        if (client == null) {
            ConnectParam param = ConnectParam.newBuilder()
                    .withHost(System.getProperty("milvus.host"))
                    .withPort(Integer.parseInt(System.getProperty("milvus.port")))
                    .build();
            client = new MilvusServiceClient(param);
        }
        return client;
    }
}
