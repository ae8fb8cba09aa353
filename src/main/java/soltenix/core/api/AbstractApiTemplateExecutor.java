/*
 * Turns a JSON request into a template run and a JSON reply: execute calls parseTemplate, then
 * parseVariables, hands both to the subclass's PlatformTemplateService, and shapes the
 * TemplateExecutionResult through buildResult. parseTemplate tries a file path first, then a
 * nested "template" object, then the request itself, and reports failure by returning null, which
 * execute turns into an error reply. Failures at each stage go to Log.warn and the overridable
 * logError hook and become a {"success": false, "errorMessage": ...} object. The logging hooks do
 * nothing here; subclasses supply the service and may override file loading.
 */
package soltenix.core.api;

import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.logging.Log;
import soltenix.core.model.Template;
import soltenix.core.service.PlatformTemplateService;
import soltenix.interfaces.model.RunOutputFieldOrder;
import soltenix.interfaces.model.TemplateExecutionResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API 模板执行器抽象基类
 *
 * <p>封装 API 执行器的通用逻辑：
 * <ul>
 *   <li>执行流程：解析请求 → 分发执行 → 构建结果</li>
 *   <li>模板解析：从 JSON 对象解析出 Template 对象</li>
 *   <li>变量解析</li>
 *   <li>结果构建</li>
 * </ul></p>
 *
 * <p>子类提供模板服务，并可重写模板加载策略（如从文件加载），其余逻辑复用此基类。</p>
 */
public abstract class AbstractApiTemplateExecutor {

    /**
     * 获取模板服务实例（子类实现）
     */
    protected abstract PlatformTemplateService getTemplateService();

    /**
     * 日志信息（子类可重写）
     */
    protected void logInfo(String message) {
    }

    /**
     * 日志错误（子类可重写）
     */
    protected void logError(String message, Throwable e) {
    }

    /**
     * 执行模板
     *
     * <p>不同的模板加载逻辑（从文件、从 JSON 等）通过模板方法模式由子类处理，
     * 其余执行流程由基类统一实现。</p>
     *
     * @param request 请求 JSON 对象
     * @return 执行结果 JSON 对象
     */
    public JSONObject execute(JSONObject request) {
        // Any Exception from parsing, the service call or result building is caught below, so
        // callers get a JSON object with a success flag instead of an exception.
        try {
            // 1. 解析模板（支持从文件路径或直接从 JSON 解析）
            Template template = parseTemplate(request);
            // parseTemplate signals every failure by returning null, so this one message covers
            // file, JSON and missing-template cases alike; the specific cause went only to
            // logError.
            if (template == null) {
                return createErrorResult("Failed to parse template");
            }

            // 2. 解析变量
            Map<String, Object> variables = parseVariables(request);

            // 3. 执行模板
            logInfo("Executing template: " + template.getTemplateId());
            // The service is fetched on each call, so a subclass may return a different one each
            // time; a null service throws here and ends in the catch block.
            TemplateExecutionResult result = getTemplateService().executeTemplateWithParameters(template, variables);

            // 4. 构建结果
            return buildResult(result);

        } catch (Exception e) {
            Log.warn("AbstractApiTemplateExecutor", "Failure: %s", FailureDiagnostics.describe(e));
            logError("Template execution error", e);
            // e.getMessage() can be null, for example for a bare NullPointerException, in which
            // case createErrorResult substitutes "Unknown error".
            return createErrorResult(e.getMessage());
        }
    }

    // ==================== 模板解析（支持从文件或 JSON 解析） ====================

    /**
     * 解析模板（从请求 JSON 对象）
     *
     * <p>支持从以下来源解析模板：
     * <ul>
     *   <li>文件路径：request.optString("templatePath")（由子类实现 loadTemplateFromFile）</li>
     *   <li>JSON 对象：request.optJSONObject("template")</li>
     *   <li>请求本身（包含 operations 或 parameters 时）</li>
     * </ul></p>
     *
     * @param request 请求 JSON 对象
     * @return 解析后的 Template 对象，失败返回 null
     */
    protected Template parseTemplate(JSONObject request) {
        try {
            // 优先从文件路径加载（由子类实现具体的文件加载逻辑）
            String templatePath = request.optString("templatePath", null);
            if (templatePath != null && !templatePath.isEmpty()) {
                Template template = loadTemplateFromFile(templatePath);
                // A null from the file loader, including the default implementation, does not end
                // parsing: it falls through to the JSON sources, so a request carrying both
                // templatePath and template uses the inline template when the file cannot be
                // loaded.
                if (template != null) {
                    return template;
                }
                // 如果文件加载失败，尝试其他方式
            }

            // 从 JSON 对象解析
            JSONObject templateJson = request.optJSONObject("template");
            // A nested "template" object takes priority over reading the request itself; if it
            // fails to deserialize, null is returned without trying the request body.
            if (templateJson != null) {
                return parseTemplateFromJson(templateJson);
            }

            // 如果请求本身就是模板JSON，直接解析
            if (request.has("operations") || request.has("parameters")) {
                // The whole request, including any "variables" entry, is handed to the
                // deserializer when it carries an operations or parameters key.
                return parseTemplateFromJson(request);
            }

            // Reached when no source applies, or when the file loader returned null and no JSON
            // fallback exists; the null Throwable tells logError there is no exception.
            logError("No template or templatePath provided", null);
            return null;

        } catch (Exception e) {
            Log.warn("AbstractApiTemplateExecutor", "Failure: %s", FailureDiagnostics.describe(e));
            logError("Failed to parse template", e);
            return null;
        }
    }

    /**
     * 从文件加载模板（子类可重写）
     *
     * <p>默认实现记录错误并返回 null。</p>
     * <p>子类可以重写此方法，实现从文件加载模板的逻辑。</p>
     */
    protected Template loadTemplateFromFile(String path) {
        // Returning null lets parseTemplate fall back to the JSON sources when a subclass does not
        // override this.
        logError("loadTemplateFromFile not implemented", null);
        return null;
    }

    /**
     * 从 JSON 对象解析模板
     *
     * @param json 模板 JSON 对象
     * @return 解析后的 Template 对象，失败返回 null
     */
    protected Template parseTemplateFromJson(JSONObject json) {
        try {
            // The object is re-serialized because JsonTemplateLoader.deserialize takes JSON text;
            // parse errors are caught here and returned as null, which parseTemplate passes on
            // unchanged.
            return JsonTemplateLoader.deserialize(json.toString());
        } catch (Exception e) {
            Log.warn("AbstractApiTemplateExecutor", "Failure: %s", FailureDiagnostics.describe(e));
            logError("Failed to parse template from JSON", e);
            return null;
        }
    }

    /**
     * 解析变量
     *
     * @param request 请求 JSON 对象
     * @return 变量 Map
     */
    protected Map<String, Object> parseVariables(JSONObject request) {
        // The returned map is mutable and empty when "variables" is absent, is not an object, or
        // has no keys; names() returns null for an empty object, hence the second check.
        Map<String, Object> variables = new HashMap<>();
        JSONObject variablesJson = request.optJSONObject("variables");

        if (variablesJson != null) {
            JSONArray names = variablesJson.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i);
                    // opt returns the stored org.json value, so nested objects and arrays stay
                    // JSONObject/JSONArray and a JSON null arrives as JSONObject.NULL rather than
                    // Java null.
                    Object value = variablesJson.opt(name);
                    variables.put(name, value);
                }
            }
        }

        return variables;
    }

    /**
     * 构建结果 JSON 对象
     *
     * @param result 执行结果
     * @return 结果 JSON 对象
     */
    protected JSONObject buildResult(TemplateExecutionResult result) {
        JSONObject json = new JSONObject();
        // success mirrors the result; a successful reply then carries data, a failed one only
        // errorMessage.
        json.put("success", result.isSuccess());

        if (result.isSuccess()) {
            JSONObject data = new JSONObject();
            data.put("templateId", result.getTemplateId());
            data.put("templateName", result.getTemplateName());

            // 输出变量
            JSONObject outputs = new JSONObject();
            JSONArray fieldOrder = new JSONArray();
            if (result.getOutputs() != null) {
                for (Map.Entry<String, Object> entry : result.getOutputs().entrySet()) {
                    // Maps and Iterables are converted to JSONObject/JSONArray here, while
                    // RunOutputFieldOrder.add gets each key with the raw value, in the order the
                    // outputs map iterates; JSONObject keeps no key order of its own.
                    Object jsonValue = JsonValueConverter.convertToJsonValue(entry.getValue());
                    outputs.put(entry.getKey(), jsonValue);
                    RunOutputFieldOrder.add(fieldOrder, entry.getKey(), entry.getValue());
                }
            }
            data.put("outputs", outputs);
            // outputFieldOrder is left out when nothing was added, such as when outputs is null or
            // empty, whereas outputs and warnings are always present, possibly empty.
            if (fieldOrder.length() != 0) {
                data.put("outputFieldOrder", fieldOrder);
            }

            // 警告
            JSONArray warnings = new JSONArray();
            if (result.getWarnings() != null) {
                for (String warning : result.getWarnings()) {
                    warnings.put(warning);
                }
            }
            data.put("warnings", warnings);

            json.put("data", data);
        } else {
            // JSONObject.put with a null value removes the key, so if the result has no error
            // message this reply has no errorMessage field.
            json.put("errorMessage", result.getErrorMessage());
        }

        return json;
    }

    /**
     * 创建错误结果 JSON 对象
     *
     * @param message 错误消息
     * @return 错误结果 JSON 对象
     */
    protected JSONObject createErrorResult(String message) {
        JSONObject json = new JSONObject();
        json.put("success", false);
        // Substituting "Unknown error" keeps the errorMessage key present, since putting null
        // would drop it.
        json.put("errorMessage", message != null ? message : "Unknown error");
        return json;
    }

}
