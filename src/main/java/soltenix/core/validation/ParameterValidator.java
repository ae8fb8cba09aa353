/*
 * Checks caller-supplied values against a template's declared parameters. validateInputs merges
 * defaults into a copy of the supplied map and fails early when a required input is still absent
 * or null. It then checks each value's type through the parameter's type object and runs any rule
 * string through ValidationRuleEvaluator, collecting errors and warnings into one
 * ValidationResult. validateInput does the type and rule steps for a single value.
 * missingReferencedInputs works from the operations instead: it gathers ${name} references from
 * operation parameters and lists referenced inputs that would have no value.
 */
package soltenix.core.validation;

import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.validation.ValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameter validator.
 * <p>
 * Responsibilities:
 *   - Check parameter input validity
 *   - Verify type matching
 *   - Verify required parameters
 *   - Execute custom validation rules
 * 
 * <p>Validates operation parameters against parameter definitions.
 * Checks for required parameters, type correctness, and custom validation rules.
 * 
 * <p>Usage example:
 * <pre>{@code
 * ParameterValidator validator = new ParameterValidator();
 * 
 * // Validate single parameter
 * ValidationResult result = validator.validateInput(paramDef, value);
 * if (!result.isValid()) {
 *     System.err.println("Validation failed: " + result.getErrors());
 * }
 * 
 * // Validate all inputs
 * ValidationResult allResult = validator.validateInputs(
 *     template.getInputParameters(),
 *     inputValues
 * );
 * }</pre>
 */
public class ParameterValidator {

    /**
     * One evaluator per validator, reused for every rule this instance checks.
     */
    private final ValidationRuleEvaluator ruleEvaluator;

    /**
     * Creates a new parameter validator.
     */
    public ParameterValidator() {
        this.ruleEvaluator = new ValidationRuleEvaluator();
    }

    /**
     * Validates all input parameters for a template.
     * 
     * <p>Checks:
     * <ul>
     *   <li>Required parameters are present</li>
     *   <li>Parameter types match definitions</li>
     *   <li>Custom validation rules pass</li>
     * </ul>
     * 
     * @param inputParameters The parameter definitions
     * @param providedValues The provided parameter values
     * @return Validation result
     */
    public ValidationResult validateInputs(
            Map<String, TemplateParameter> inputParameters,
            Map<String, Object> providedValues) {
        
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // If no parameters defined, validation passes
        if (inputParameters == null || inputParameters.isEmpty()) {
            // No definitions means success even when values were supplied, so no
            // undefined-parameter warnings are raised in that case.
            return ValidationResult.success();
        }

        // Fill in default values for input parameters the caller did not supply,
        // so defaulted inputs are not reported as missing.
        Map<String, Object> effectiveValues = new HashMap<>();
        // The defaults go into this copy, so the caller's map is never modified.
        if (providedValues != null) {
            effectiveValues.putAll(providedValues);
        }
        for (TemplateParameter param : inputParameters.values()) {
            if (!param.isInput()) {
                continue;
            }
            // A key that is present with a null value counts as missing here, so a default also
            // replaces an explicit null.
            if ((!effectiveValues.containsKey(param.getName())
                    || effectiveValues.get(param.getName()) == null)
                    && param.getDefaultValue() != null) {
                effectiveValues.put(param.getName(), param.getDefaultValue());
            }
        }

        // Check required parameters
        for (TemplateParameter param : inputParameters.values()) {
            if (!param.isInput()) {
                continue; // Skip output parameters
            }

            if (param.isRequired()) {
                // This runs after the default merge, so a required input that has a default never
                // fails this check.
                if (!effectiveValues.containsKey(param.getName())
                        || effectiveValues.get(param.getName()) == null) {
                    errors.add(String.format(
                        "Required parameter '%s' is missing",
                        param.getName()
                    ));
                }
            }
        }

        // Stop early if a required parameter is missing
        if (!errors.isEmpty()) {
            // Returning here skips the type and rule checks, so the caller sees only the
            // missing-parameter errors until those are fixed.
            return ValidationResult.failure(errors, warnings);
        }

        // Validate parameter values (type checks and validation rules)
        for (Map.Entry<String, Object> entry : effectiveValues.entrySet()) {
            // effectiveValues is a HashMap, so messages come out in hash order, not in declaration
            // or supply order.
            String paramName = entry.getKey();
            Object value = entry.getValue();

            // Supplied keys without a definition only raise a warning; they stay in
            // effectiveValues and are still passed to other rules as context.
            TemplateParameter param = inputParameters.get(paramName);
            if (param == null) {
                warnings.add(String.format(
                    "Undefined parameter '%s' was provided",
                    paramName
                ));
                continue;
            }

            // Skip output parameters
            if (!param.isInput()) {
                warnings.add(String.format(
                    "Parameter '%s' is not an input parameter and will be ignored",
                    paramName
                ));
                continue;
            }

            // Validate type
            if (!param.getType().isValidValue(value)) {
                String expectedType = param.getType().getTypeName();
                String actualType = value != null ? value.getClass().getSimpleName() : "null";
                errors.add(String.format(
                    "Parameter '%s' has an invalid type. Expected %s, actual %s",
                    paramName, expectedType, actualType
                ));
                // A type error skips the rule for that parameter, so each parameter adds at most
                // one error message.
                continue;
            }

            // Run custom validation rules
            if (param.getValidationRule() != null && !param.getValidationRule().trim().isEmpty()) {
                // The whole merged map is passed as context, defaults included.
                ValidationResult ruleResult = ruleEvaluator.evaluate(
                    param.getValidationRule(),
                    value,
                    effectiveValues
                );
                if (!ruleResult.isValid()) {
                    errors.add(String.format(
                        "Validation failed for parameter '%s': %s",
                        paramName, ruleResult.getErrorsAsString("; ")
                    ));
                }
                if (ruleResult.hasWarnings()) {
                    for (String warning : ruleResult.getWarnings()) {
                        warnings.add(String.format("Parameter '%s': %s", paramName, warning));
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            return ValidationResult.failure(errors, warnings);
        }
        
        // Warnings alone still give a valid result.
        return warnings.isEmpty() 
            ? ValidationResult.success() 
            : ValidationResult.successWithWarnings(warnings);
    }

    /**
     * Validates a single parameter.
     * 
     * @param param The parameter definition
     * @param value The parameter value
     * @return Validation result
     */
    public ValidationResult validateInput(TemplateParameter param, Object value) {
        if (param == null) {
            return ValidationResult.failure("Parameter definition must not be null");
        }

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // Validate type
        if (!param.getType().isValidValue(value)) {
            String expectedType = param.getType().getTypeName();
            String actualType = value != null ? value.getClass().getSimpleName() : "null";
            errors.add(String.format(
                "Invalid type. Expected %s, actual %s",
                expectedType, actualType
            ));
            return ValidationResult.failure(errors, warnings);
        }

        // Run custom validation rules
        if (param.getValidationRule() != null && !param.getValidationRule().trim().isEmpty()) {
            // A single check has no sibling values, so the context is null.
            ValidationResult ruleResult = ruleEvaluator.evaluate(
                param.getValidationRule(),
                value,
                null
            );
            if (!ruleResult.isValid()) {
                errors.addAll(ruleResult.getErrors());
            }
            // Rule warnings are kept even when the rule fails, so a failure result can carry both
            // lists.
            warnings.addAll(ruleResult.getWarnings());
        }

        if (!errors.isEmpty()) {
            return ValidationResult.failure(errors, warnings);
        }

        return warnings.isEmpty() 
            ? ValidationResult.success() 
            : ValidationResult.successWithWarnings(warnings);
    }

    /**
     * Matches only a string that is one whole reference, with optional spaces inside the braces:
     * "${ userId }" yields "userId", while "id-${userId}" or "${a}${b}" yield nothing.
     */
    private static final Pattern WHOLE_REFERENCE =
            Pattern.compile("^\\$\\{\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\}$");

    /**
     * Find inputs that are referenced by the operations yet have no value.
     *
     * <p>Walks every {@link ParameterValue} of each operation, recursing through List/Map
     * literals and collecting {@code ${name}} references, then reports each referenced input
     * whose supplied value is absent and which has no default. Inputs that no operation
     * references are ignored.
     *
     * @param inputParameters The template's declared input parameters.
     * @param providedValues  The caller-supplied input values (may be null).
     * @param operations      The template's operations.
     */
    public List<String> missingReferencedInputs(
            Map<String, TemplateParameter> inputParameters,
            Map<String, Object> providedValues,
            List<Operation> operations) {

        List<String> errors = new ArrayList<>();
        // Missing definitions or operations give an empty list; a null providedValues is accepted
        // and treated as nothing supplied.
        if (inputParameters == null || inputParameters.isEmpty() || operations == null) {
            return errors;
        }

        Set<String> referenced = new LinkedHashSet<>();
        for (Operation operation : operations) {
            if (operation == null
                    || operation.getParameters() == null) {
                continue;
            }
            for (ParameterValue value : operation.getParameters().values()) {
                if (value == null) {
                    continue;
                }
                // A direct variable reference names the input outright; literal values are
                // searched for whole-string references.
                if (value.isVariableReference()) {
                    referenced.add(value.getVariableName());
                } else {
                    collectReferences(value.getValue(), referenced, 0);
                }
            }
        }

        for (TemplateParameter param : inputParameters.values()) {
            if (!param.isInput() || !referenced.contains(param.getName())) {
                continue;
            }
            // An input with a default is never reported, even if the caller supplied nothing.
            if (param.getDefaultValue() != null) {
                continue; // has fallback
            }
            Object provided = providedValues == null ? null : providedValues.get(param.getName());
            // Only absence or null counts as missing; an empty string or zero counts as a value.
            if (provided == null) {
                // One message per missing input, in the iteration order of inputParameters.
                errors.add("Input " + param.getName() + " has no value");
            }
        }
        return errors;
    }

    private static void collectReferences(Object value, Set<String> names, int depth) {
        // Recursion stops after 33 nesting levels, so deeply nested or self-containing collections
        // end instead of overflowing the stack.
        if (value == null || depth > 32) {
            return;
        }
        if (value instanceof String) {
            // Surrounding whitespace is trimmed before matching.
            Matcher matcher = WHOLE_REFERENCE.matcher(((String) value).trim());
            if (matcher.matches()) {
                names.add(matcher.group(1));
            }
            return;
        }
        if (value instanceof Map) {
            // Only map values are searched, not keys; arrays are neither Map nor Iterable and are
            // skipped.
            for (Object item : ((Map<?, ?>) value).values()) {
                collectReferences(item, names, depth + 1);
            }
        } else if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                collectReferences(item, names, depth + 1);
            }
        }
    }
}
