/*
 * Builds the parameter, constraint and type schemas shared by the core operation types, each call
 * producing a new object from the interface-level builders. Each parameter factory fixes a name,
 * type, required flag and description, and adds a default, allowed types or enum values where that
 * parameter needs them. baseSchema returns an unfinished builder preset with identity fields and
 * the "core" platform, so the caller adds parameters and constraints before building. The class
 * holds no state and cannot be instantiated.
 */
package soltenix.core.executor;

import soltenix.interfaces.model.enums.ParameterType;
import soltenix.interfaces.model.operation.OperationConstraintSchema;
import soltenix.interfaces.model.operation.OperationParameterSchema;
import soltenix.interfaces.model.operation.OperationTypeSchema;

import java.util.Arrays;

public final class CoreSchemaSupport {
    /**
     * Private constructor keeps the class a holder of static factories only.
     */
    private CoreSchemaSupport() {
    }

    /**
     * Typed STRING; the description asks for ${expr} form, but this schema does not itself enforce
     * that form.
     */
    static OperationParameterSchema conditionParam(boolean required) {
        return OperationParameterSchema.builder()
                .name("condition")
                .type(ParameterType.STRING)
                .required(required)
                .description("Condition expression; must use ${expr} format")
                .build();
    }

    static OperationParameterSchema variableNameParam(boolean required) {
        return OperationParameterSchema.builder()
                .name("variableName")
                .type(ParameterType.STRING)
                .required(required)
                .description("Variable name")
                .build();
    }

    /**
     * Always required and typed ANY, so a literal of any kind or a ${...} expression fits the
     * declared type.
     */
    static OperationParameterSchema variableValueParam() {
        return OperationParameterSchema.builder()
                .name("value")
                .type(ParameterType.ANY)
                .required(true)
                .description("Value assigned to the variable; accepts a fixed value or a ${...} expression")
                .build();
    }

    /**
     * Typed ANY because the loop body is a list of nested operations rather than a scalar value.
     */
    static OperationParameterSchema loopOperationsParam(boolean required) {
        return OperationParameterSchema.builder()
                .name("operations")
                .type(ParameterType.ANY)
                .required(required)
                .description("Operations executed in the loop body")
                .build();
    }

    /**
     * Declared INTEGER but also lists STRING as allowed, so a value such as "100" fits as well;
     * the default comes from the caller, letting each loop type pick its own limit.
     */
    static OperationParameterSchema maxIterationsParam(int defaultValue) {
        return OperationParameterSchema.builder()
                .name("maxIterations")
                .type(ParameterType.INTEGER)
                .required(false)
                .defaultValue(defaultValue)
                .description("Maximum iteration count used to prevent infinite loops")
                .allowedTypes(Arrays.asList(ParameterType.INTEGER, ParameterType.STRING))
                .build();
    }

    /**
     * Three enum values are allowed; "dowhile" sits beside "do", while the description names only
     * while and do.
     */
    static OperationParameterSchema loopTypeParam(String defaultValue) {
        return OperationParameterSchema.builder()
                .name("loopType")
                .type(ParameterType.ENUM)
                .required(false)
                .defaultValue(defaultValue)
                .description("Loop type: while (precondition) or do (postcondition)")
                .enumValues(Arrays.asList("while", "do", "dowhile"))
                .build();
    }

    /**
     * Typed ANY since a branch holds nested operations; whether it is required is left to the
     * caller.
     */
    static OperationParameterSchema ifBranchParam(boolean required) {
        return OperationParameterSchema.builder()
                .name("ifBranch")
                .type(ParameterType.ANY)
                .required(required)
                .description("Operations executed when the condition is true")
                .build();
    }

    static OperationParameterSchema elseBranchParam() {
        return OperationParameterSchema.builder()
                .name("elseBranch")
                .type(ParameterType.ANY)
                .required(false)
                .description("Operations executed when the condition is false")
                .build();
    }

    /**
     * Per the description each item carries its own condition and operations; this schema types
     * the whole value only as ANY.
     */
    static OperationParameterSchema elseIfBranchParam() {
        return OperationParameterSchema.builder()
                .name("elseIfBranch")
                .type(ParameterType.ANY)
                .required(false)
                .description("ElseIf branches; each item contains condition and operations")
                .build();
    }

    /**
     * Identifies the template to run; callers decide whether it is mandatory.
     */
    static OperationParameterSchema templateIdParam(boolean required) {
        return OperationParameterSchema.builder()
                .name("templateId")
                .type(ParameterType.STRING)
                .required(required)
                .description("Template ID to execute")
                .build();
    }

    /**
     * Typed OBJECT for a map from variable name to value handed to the invoked template.
     */
    static OperationParameterSchema templateParamsParam() {
        return OperationParameterSchema.builder()
                .name("parameters")
                .type(ParameterType.OBJECT)
                .required(false)
                .description("Parameter map passed to the template (variable name -> value)")
                .build();
    }

    /**
     * expressionParam and nestedOperationParam build identical ANY schemas from the caller's name,
     * flag and description; only stringExpressionParam narrows the type to STRING.
     */
    static OperationParameterSchema expressionParam(String name, boolean required, String description) {
        return OperationParameterSchema.builder()
                .name(name)
                .type(ParameterType.ANY)
                .required(required)
                .description(description)
                .build();
    }

    static OperationParameterSchema stringExpressionParam(String name, boolean required, String description) {
        return OperationParameterSchema.builder()
                .name(name)
                .type(ParameterType.STRING)
                .required(required)
                .description(description)
                .build();
    }

    static OperationParameterSchema nestedOperationParam(String name, boolean required, String description) {
        return OperationParameterSchema.builder()
                .name(name)
                .type(ParameterType.ANY)
                .required(required)
                .description(description)
                .build();
    }

    /**
     * A one-of-required group containing only ifBranch, which makes ifBranch mandatory for schemas
     * using this constraint.
     */
    static OperationConstraintSchema branchConstraint() {
        return OperationConstraintSchema.builder()
                .addOneOfRequired("ifBranch")
                .build();
    }

    /**
     * Declares "operations" as the nested-operation parameter of a loop schema.
     */
    static OperationConstraintSchema loopConstraint() {
        return OperationConstraintSchema.builder()
                .nestedOperations(Arrays.asList("operations"))
                .build();
    }

    /**
     * The builder is returned unbuilt: callers append their own parameters and constraints, then
     * call build themselves.
     */
    public static OperationTypeSchema.Builder baseSchema(String operationType, String displayName,
            String description, String category) {
        return OperationTypeSchema.builder()
                .operationType(operationType)
                .displayName(displayName)
                .description(description)
                .category(category)
                .addPlatform("core");
    }
}
