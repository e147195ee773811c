package calvatra;

/**
 * 验证结果回调接口
 * 定义验证操作的成功和错误回调方法
 */
public interface VerifyCallback {

    /**
     * 验证成功回调
     * @param code 成功代码
     * @param message 成功消息
     * @param data 成功数据
     * @param details 详细成功信息
     */
    void onSuccess(int code, String message, Object data, String details);

    /**
     * 验证失败回调
     * @param code 错误代码
     * @param message 错误消息
     * @param data 错误数据
     * @param details 详细错误信息
     */
    void onError(int code, String message, Object data, String details);

}
