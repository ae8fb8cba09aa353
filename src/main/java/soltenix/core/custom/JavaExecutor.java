/*
 * Runs a static method from a Java source file: execute checks its inputs, compiles the file
 * through its DynamicCompiler, which caches by path and timestamp, finds a static method taking
 * one Map parameter by name, invokes it with the argument map and turns the return value into a
 * new Map. getAvailableMethods compiles the same way and lists the public methods of that shape.
 * Problems surface as CustomExecutionException typed as missing source, missing method,
 * compilation, class loading or invocation failure; clearCache and getCacheSize delegate to the
 * compiler.
 */
package soltenix.core.custom;

import soltenix.interfaces.custom.CustomExecutionException;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java 算子执行器
 * 编译并执行 Java 源代码，调用指定方法
 */
public class JavaExecutor {

    /**
     * 动态编译器
     */
    private final DynamicCompiler compiler;

    /**
     * 方法元数据缓存
     */
    private final Map<String, MethodInfo> methodCache = new ConcurrentHashMap<>();

    /**
     * 方法信息
     */
    public static class MethodInfo {
        private final String name;
        private final String description;
        private final List<String> parameterNames;

        /**
         * Keeps the list reference it is given; getAvailableMethods passes a fresh list holding
         * the single name "args".
         */
        public MethodInfo(String name, String description, List<String> parameterNames) {
            this.name = name;
            this.description = description;
            this.parameterNames = parameterNames;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public List<String> getParameterNames() {
            return parameterNames;
        }
    }

    /**
     * 构造函数
     */
    public JavaExecutor() throws CustomExecutionException {
        // A missing system compiler makes DynamicCompiler throw, so a JavaExecutor can only be
        // created on a JDK.
        this.compiler = new DynamicCompiler();
    }

    /**
     * 执行 Java 方法
     *
     * @param sourceFile Java 源文件路径
     * @param className  完整类名（包名.类名）
     * @param methodName 方法名
     * @param arguments  方法参数
     * @return 方法返回值 Map
     * @throws CustomExecutionException 当执行失败时
     */
    public Map<String, Object> execute(String sourceFile, String className, String methodName,
                                      Map<String, Object> arguments) throws CustomExecutionException {
        // 验证参数
        if (sourceFile == null || sourceFile.isEmpty()) {
            throw new CustomExecutionException(
                "Source file path cannot be empty",
                CustomExecutionException.ErrorType.SOURCE_NOT_FOUND
            );
        }

        // An empty class name is reported with the METHOD_NOT_FOUND type; checks run source,
        // class, then method, so the first problem found is the one reported.
        if (className == null || className.isEmpty()) {
            throw new CustomExecutionException(
                "Class name cannot be empty",
                CustomExecutionException.ErrorType.METHOD_NOT_FOUND
            );
        }

        if (methodName == null || methodName.isEmpty()) {
            throw new CustomExecutionException(
                "Method name cannot be empty",
                CustomExecutionException.ErrorType.METHOD_NOT_FOUND
            );
        }

        // 检查源码文件是否存在
        File javaFile = new File(sourceFile);
        // A relative path resolves against the process working directory; compile checks existence
        // again itself.
        if (!javaFile.exists()) {
            throw new CustomExecutionException(
                "Java source file does not exist: " + sourceFile,
                CustomExecutionException.ErrorType.SOURCE_NOT_FOUND
            );
        }

        try {
            // 编译 Java 源代码
            Class<?> targetClass = compiler.compile(javaFile, className);

            // 查找方法
            Method method = findMethod(targetClass, methodName);
            if (method == null) {
                // Lists every static one-Map-parameter method, non-public ones included, as
                // "name()", for example "Available methods: run(), transform()".
                List<String> availableMethods = getAvailableMethodNames(targetClass);
                throw new CustomExecutionException(
                    "Method '" + methodName + "' does not exist in class '" + className + "'.\n" +
                    "Available methods: " + String.join(", ", availableMethods),
                    CustomExecutionException.ErrorType.METHOD_NOT_FOUND
                );
            }

            // 设置可访问（允许调用非 public 方法）
            method.setAccessible(true);

            // 调用静态方法
            Object result = method.invoke(null, arguments);

            // 处理返回值
            if (result == null) {
                // 返回空 Map（表示没有输出变量）
                return new HashMap<>();
            } else if (result instanceof Map) {
                // 如果返回的是 Map，直接转换为 Map<String, Object>
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) result;
                // The new HashMap lets the caller change the result without touching the map the
                // custom code returned; because the cast is unchecked, non-String keys are copied
                // as they are.
                return new HashMap<>(resultMap);
            } else {
                // 如果返回的是其他类型，包装成 Map
                Map<String, Object> wrappedResult = new HashMap<>();
                // A non-Map return such as the Integer 42 becomes {"returnValue": 42}; lists and
                // arrays are wrapped the same way.
                wrappedResult.put("returnValue", result);
                return wrappedResult;
            }

        } catch (CustomExecutionException e) {
            // Rethrown unchanged so compilation, loading and missing-method errors keep their own
            // type instead of becoming METHOD_INVOCATION_FAILED.
            throw e;
        } catch (Exception e) {
            // An exception thrown inside the custom method reaches here wrapped in
            // InvocationTargetException, so its cause carries the custom code's message; otherwise
            // the exception's own message is used.
            Throwable cause = e.getCause();
            String message = "Failed to execute custom code";
            if (cause != null) {
                message += ": " + cause.getMessage();
            } else {
                message += ": " + e.getMessage();
            }
            throw new CustomExecutionException(
                message,
                e,
                CustomExecutionException.ErrorType.METHOD_INVOCATION_FAILED
            );
        }
    }

    /**
     * 在类中查找方法
     *
     * @param clazz      类
     * @param methodName 方法名
     * @return Method 对象，如果未找到返回 null
     */
    private Method findMethod(Class<?> clazz, String methodName) {
        // 查找匹配的方法
        for (Method method : clazz.getDeclaredMethods()) {
            // Only methods declared on the class itself are searched, not inherited ones; the
            // first static method with this name and one Map-compatible parameter wins, and when
            // several overloads qualify the choice follows getDeclaredMethods, whose order is
            // unspecified.
            if (method.getName().equals(methodName)) {
                // 检查方法是否为静态且只接收一个 Map 参数
                int modifiers = method.getModifiers();
                if (!Modifier.isStatic(modifiers)) {
                    continue; // 不是静态方法，跳过
                }

                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length != 1) {
                    continue; // 参数不是1个，跳过
                }

                // 检查参数类型是否为 Map 或其子类型
                Class<?> paramType = paramTypes[0];
                // isAssignableFrom accepts Map and every subtype, so a parameter declared as
                // HashMap also matches, and invoke then needs the argument map to be a HashMap.
                if (!Map.class.isAssignableFrom(paramType)) {
                    continue; // 参数不是 Map 类型，跳过
                }

                return method;
            }
        }

        return null;
    }

    /**
     * 获取类中所有可用方法的名称
     *
     * @param clazz 类
     * @return 方法名列表
     */
    private List<String> getAvailableMethodNames(Class<?> clazz) {
        List<String> methodNames = new ArrayList<>();
        // Applies findMethod's filter without the name check, so each listed entry is a method
        // execute could call, once per declaration.
        for (Method method : clazz.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (Modifier.isStatic(modifiers) &&
                method.getParameterTypes().length == 1 &&
                Map.class.isAssignableFrom(method.getParameterTypes()[0])) {
                methodNames.add(method.getName() + "()");
            }
        }
        return methodNames;
    }

    /**
     * 获取类的所有可用方法
     *
     * @param sourceFile Java 源文件路径
     * @param className  完整类名
     * @return 方法列表
     * @throws CustomExecutionException 当获取失败时
     */
    public List<MethodInfo> getAvailableMethods(String sourceFile, String className)
            throws CustomExecutionException {
        // 检查源码文件是否存在
        File javaFile = new File(sourceFile);
        if (!javaFile.exists()) {
            throw new CustomExecutionException(
                "Java source file does not exist: " + sourceFile,
                CustomExecutionException.ErrorType.SOURCE_NOT_FOUND
            );
        }

        try {
            // 编译 Java 源代码
            Class<?> clazz = compiler.compile(javaFile, className);

            // 收集所有符合签名的 public 方法
            List<MethodInfo> methods = new ArrayList<>();
            for (Method method : clazz.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                // Adds a public requirement to the filter execute uses, so non-public methods that
                // execute can still call through setAccessible are not listed here.
                if (Modifier.isStatic(modifiers) &&
                    method.getParameterTypes().length == 1 &&
                    Map.class.isAssignableFrom(method.getParameterTypes()[0]) &&
                    Modifier.isPublic(modifiers)) {

                    // 使用固定描述和通用参数名 "args"
                    String description = "Custom method";
                    List<String> paramNames = new ArrayList<>();
                    paramNames.add("args");

                    methods.add(new MethodInfo(method.getName(), description, paramNames));
                }
            }

            return methods;
        } catch (CustomExecutionException e) {
            throw e;
        } catch (Exception e) {
            // Unexpected exceptions here are typed COMPILATION_FAILED, whereas execute types them
            // METHOD_INVOCATION_FAILED.
            throw new CustomExecutionException(
                "Failed to analyze Java file: " + e.getMessage(),
                e,
                CustomExecutionException.ErrorType.COMPILATION_FAILED
            );
        }
    }

    /**
     * 清除所有缓存
     */
    public void clearCache() {
        // Drops every compiled class, so the next execute or getAvailableMethods call recompiles
        // its source even when it has not changed.
        compiler.clearCache();
        methodCache.clear();
    }

    /**
     * 获取编译缓存大小
     *
     * @return 缓存中的类数量
     */
    public int getCacheSize() {
        // Counts cached source files in the compiler, one per absolute path.
        return compiler.getCacheSize();
    }
}
