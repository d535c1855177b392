package kd.ai.gai.core.service.operate.chunk;

/**
 * 文档分块的输出。开发测试页面的“上传分块”只用到这一类型（其结果列表始终为空），没有成员
 */
public class ChunkOutput {
}
