/*
 * Immutable holder for a success flag, an execution time, and either a data object or an error
 * message, built only through the success and error factories. toJson always writes success and
 * executionTime, then data for a success or errorMessage for a failure, never both.
 */
package soltenix.core.api;

import org.json.JSONObject;

/**
 * 统一的 API 响应格式
 */
public class ApiResponse {
    private final boolean success;
    private final long executionTime;
    private final JSONObject data;
    private final String errorMessage;

    /**
     * Private so that the two factories decide which of data and errorMessage is null for each
     * outcome.
     */
    private ApiResponse(boolean success, long executionTime, JSONObject data, String errorMessage) {
        this.success = success;
        this.executionTime = executionTime;
        this.data = data;
        this.errorMessage = errorMessage;
    }

    /**
     * 创建成功响应
     * @param executionTime 执行时间
     * @param data 响应数据
     * @return ApiResponse 实例
     */
    public static ApiResponse success(long executionTime, JSONObject data) {
        return new ApiResponse(true, executionTime, data, null);
    }

    /**
     * 创建错误响应
     * @param errorMessage 错误消息
     * @param executionTime 执行时间
     * @return ApiResponse 实例
     */
    public static ApiResponse error(String errorMessage, long executionTime) {
        return new ApiResponse(false, executionTime, null, errorMessage);
    }

    /**
     * 转换为 JSON 对象
     * @return JSON 格式的响应
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("executionTime", executionTime);
        if (success) {
            // Putting null with org.json removes the key, so a success built with null data, or an
            // error with a null message, serializes without that field.
            json.put("data", data);
        } else {
            json.put("errorMessage", errorMessage);
        }
        return json;
    }

    // Getters
    public boolean isSuccess() {
        return success;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public JSONObject getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
