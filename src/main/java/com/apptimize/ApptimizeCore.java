/*
 * Runs variant code for named experiments and resolves dynamic variable values against a
 * TestStore, logging each outcome and recording participation; most other instance methods forward
 * attribute, event and user calls straight to that store. runTest looks the experiment up by a
 * composed key and hands off to runTestMethod, which finds the chosen no-argument method by
 * reflection, falls back to baseline() when it cannot run it, and returns any runtime exception
 * instead of rethrowing it. Static helpers validate and read a Properties configuration against
 * the key set and value maps built in the static initializer. Log and key text comes from STRINGS
 * and those maps, all produced at class load by toChars and decode.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    /**
     * The only property names validateProperties accepts; built once in the static block and
     * unmodifiable afterwards.
     */
    static final Set<String> validKeys;
    private final TestStore testStore;
    private final EventStore eventStore;
    private final SdkConfig sessionManager;
    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    private static final String TAG = ApptimizeCore.class.getSimpleName();
    /**
     * Translates a configured value into the value getDefaultProperty returns; a configured value
     * that is not a key here makes lookupMappedValue throw.
     */
    static final Map<String, String> defaultValues;
    /**
     * Plays the same role as defaultValues, but for getLegacyProperty.
     */
    static final Map<String, String> legacyValues;
    /**
     * Public and not final, so it is set once at class load but other code can still reassign it.
     */
    public static String defaultEnvironment;
    /**
     * Cleared together with memoryCache by clearCache.
     */
    private final CacheHolder diskCache;
    private final CacheHolder memoryCache;
    /**
     * Methods below read entries by position, so inserting, removing or reordering entries changes
     * which text every call uses. Static initializers run in textual order, so this array is
     * filled before the static block below runs.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        defaultEnvironment = decode(toChars(""));
        Set<String> keys = new HashSet<>();
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        // Wrapping the set keeps later code from adding or removing accepted names.
        validKeys = Collections.unmodifiableSet(keys);
        Map<String, String> defaults = new HashMap<>();
        defaults.put(decode(toChars("")), decode(toChars("")));
        defaults.put(decode(toChars("")), decode(toChars("")));
        defaults.put(decode(toChars("")), decode(toChars("")));
        defaults.put(decode(toChars("")), decode(toChars("")));
        defaultValues = Collections.unmodifiableMap(defaults);
        Map<String, String> legacy = new HashMap<>();
        legacy.put(decode(toChars("")), decode(toChars("")));
        legacy.put(decode(toChars("")), decode(toChars("")));
        legacy.put(decode(toChars("")),
                decode(toChars("")));
        legacy.put(decode(toChars("")),
                decode(toChars("")));
        legacyValues = Collections.unmodifiableMap(legacy);
    }

    /**
     * Stores each collaborator as given without checks, so a null store only fails when a method
     * first uses it.
     */
    public ApptimizeCore(TestStore testStore, EventStore eventStore, SdkConfig sessionManager,
                         Context context, String appKey, CacheHolder memoryCache, CacheHolder diskCache, ApptimizeOptions options) {
        this.testStore = testStore;
        this.eventStore = eventStore;
        this.sessionManager = sessionManager;
        this.context = context;
        this.appKey = appKey;
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.options = options;
    }

    /**
     * Returns null when the variant ran or baseline() ran in its place, and returns (never throws)
     * a RuntimeException raised by the variant, by the lookup or by a fallback baseline() call,
     * since all of these sit inside the outer try. With null testData the default name in
     * STRINGS[31] is used, nothing is logged at info level and no participation is recorded.
     */
    public static
    RuntimeException runTestMethod(ApptimizeTest test, ExperimentData testData, String testKey, TestStore testStore) {

        // Set before the try so the outer catch can always put a method name in its log line.
        String methodName = STRINGS[31];
        try {
            if (testData != null) {
                methodName = testData.getMethodName();
            }

            Method method;
            try {
                // getMethod only finds public methods that take no parameters, inherited ones
                // included.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                method = null;

                // Retry the lookup with an alternative spelling of the method name
                String alternativeMethodName = null;
                String originalMethodName = methodName;
                // Only one alternative spelling is tried; if it is also missing, the test falls
                // back to baseline().
                if (methodName.contains(STRINGS[46])) {
                    alternativeMethodName = methodName.replace(STRINGS[40], STRINGS[21]);
                } else if (methodName.contains(STRINGS[20])) {
                    alternativeMethodName = methodName.replace(STRINGS[33], STRINGS[23]);
                }
                if (alternativeMethodName != null) {
                    try {
                        method = test.getClass().getMethod(alternativeMethodName);
                        // Keeps the later log lines in step with the method that was actually
                        // found.
                        methodName = alternativeMethodName;
                    } catch (NoSuchMethodException altEx) {
                        method = null;
                    }
                }

                if (method == null) {
                    SdkLog.warn(TAG, STRINGS[24] + originalMethodName + STRINGS[41] + testKey + STRINGS[28]);
                    methodName = STRINGS[48];
                    test.baseline();
                    return null;
                }
            }

            if (testData != null) {
                SdkLog.info(TAG, STRINGS[49] + testKey + STRINGS[47] + methodName + STRINGS[50]);
            }

            //check that exception type are all runtime exception
            Class[] exceptionTypes = method.getExceptionTypes();
            // A variant that declares any checked exception is never invoked; baseline() runs
            // instead.
            for (Class exception : exceptionTypes) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    SdkLog.warn(TAG, STRINGS[42] + methodName + STRINGS[51] + testKey + STRINGS[25]);
                    methodName = STRINGS[32];
                    test.baseline();
                    return null;
                }
            }

            // Participation is recorded before the call, so a variant that then throws is still
            // counted.
            if (testData != null && testStore != null) {
                testStore.recordParticipation(Keys.compose(STRINGS[39], null, testKey));
            }

            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                SdkLog.error(TAG, STRINGS[26] + methodName + STRINGS[43] + testKey + STRINGS[45], e);
                methodName = STRINGS[30];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps a checked exception of the method we are invoking. We already checked
                // for those. It should also wrap runtime exceptions user code throws
                if (e.getCause() instanceof RuntimeException) {
                    SdkLog.error(TAG, STRINGS[38] + methodName + STRINGS[34] + testKey + STRINGS[44], e);
                    return (RuntimeException) e.getCause();
                }
                SdkLog.error(TAG, STRINGS[35] + methodName + STRINGS[36] + testKey + STRINGS[27], e);
                return null;
            }
        } catch (RuntimeException e) {
            SdkLog.error(TAG, STRINGS[22] + methodName + STRINGS[29] + testKey + STRINGS[37], e);
            return e;
        }
    }

    /**
     * If the lookup itself throws, baseline() runs and its own RuntimeException, if any, is
     * returned. A missing entry or data that is not ExperimentData still reaches runTestMethod,
     * with null experiment data, so the default method name is used.
     */
    public RuntimeException runTest(String testKey, ApptimizeTest test) {
        ExperimentData experimentTestData = null;
        try {
            String descriptor = Keys.compose(STRINGS[13], null, testKey);
            TestData testData = testStore.lookup(descriptor);

            if (testData == null) {
                SdkLog.debug(TAG, STRINGS[10] + testKey + STRINGS[9]);
            } else if (testData instanceof ExperimentData) {
                experimentTestData = (ExperimentData) testData;
            } else {
                SdkLog.info(TAG, STRINGS[8] + testKey + STRINGS[12]);
            }
        } catch (Exception ex) {
            SdkLog.report(TAG, STRINGS[11], ex);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException baselineEx) {
                return baselineEx;
            }
        }
        return runTestMethod(test, experimentTestData, testKey, testStore);
    }

    public TestStore getTestStore() {
        return this.testStore;
    }

    public EventStore getEventStore() {
        return this.eventStore;
    }

    public Settings getSettings() {
        return this.sessionManager.getSettings();
    }

    public void removeAttribute(String key) {
        testStore.removeAttribute(key);
    }

    public void trackDouble(String eventName, double data) {
        testStore.trackDouble(eventName, data);
    }

    public void setDouble(String key, double value) {
        testStore.setDouble(key, value);
    }

    public void trackEvent(String eventName, EventInfo apptimizeEventInfo,
                           Map<String, Object> attributes) {
        // Copies the map so the store keeps its own instance; a null map makes the HashMap
        // constructor throw NullPointerException.
        Map<String, Object> thisAttributes = new HashMap<>(attributes);
        testStore.trackEvent(eventName, apptimizeEventInfo, thisAttributes);
    }

    /**
     * The default is returned, without recording participation, when there is no data, when the
     * type string differs, when an enum is expected but the data is not EnumVariableData, or when
     * the enum type names differ. Only a full match records participation.
     */
    public <T> T getVariableValue(ApptimizeVar<T> variable) {
        // in the case of a variableName not valid (eg: not set by an experiment), use the default value
        T defaultValue = VariableAccess.getDefaultValue(variable);
        String key = VariableAccess.getKey(variable);

        TestData testData = testStore.lookup(key);
        if (testData == null) {
            SdkLog.debug(TAG, STRINGS[53] + Keys.describe(key) + STRINGS[52]);
            return defaultValue;
        }

        // Check if the variable that was set matches what the variable type expects it to be
        if (!testData.getType().equals(VariableAccess.getType(variable))) {
            SdkLog.warn(TAG, STRINGS[57] + Keys.describe(key) + STRINGS[54] + testData.getType() + STRINGS[58]);
            this.sessionManager.getErrorReporter().report(ErrorKind.VARIABLE_TYPE_MISMATCH);
            return defaultValue;
        }

        String enumType = VariableAccess.getEnumType(variable);
        if (enumType != null) {
            if (!(testData instanceof EnumVariableData)) {
                SdkLog.warn(TAG, STRINGS[63] + Keys.describe(key) + STRINGS[55]);
                this.sessionManager.getErrorReporter().report(ErrorKind.VARIABLE_TYPE_MISMATCH);
                return defaultValue;
            }

            String apptimizeVariableType = ((EnumVariableData) testData).getEnumType();
            if (!enumType.equals(apptimizeVariableType)) {
                SdkLog.warn(TAG, STRINGS[56] + Keys.describe(key) + STRINGS[62] + apptimizeVariableType + STRINGS[60]);
                this.sessionManager.getErrorReporter().report(ErrorKind.VARIABLE_TYPE_MISMATCH);
                return defaultValue;
            }
        }

        testStore.recordParticipation(key);
        // usesDefault() yields the caller's default even though participation was already
        // recorded. The cast is unchecked; the type comparison above is what keeps it consistent.
        T value = testData.usesDefault() ? defaultValue : (T) testData.getValue();

        SdkLog.info(TAG, STRINGS[59] + Keys.describe(key) + STRINGS[61] + value);

        return value;
    }

    public void setAttribute(String key, Object value) {
        testStore.setAttribute(key, value);
    }

    public void setUserAttribute(UserIdentity user, String attributeName, Object attributeValue) {
        testStore.setUserAttribute(user, attributeName, attributeValue);
    }

    public void setUserAttributes(UserIdentity user, Map<String, Object> attributes) {
        testStore.setUserAttributes(user, attributes);
    }

    public void trackUser(UserIdentity user) {
        testStore.trackUser(user);
    }

    public Map<String, Object> getUserAttributes(UserIdentity user) {
        return testStore.getUserAttributes(user);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return testStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getTrackedAttributes() {
        return testStore.getTrackedAttributes();
    }

    public String getUserId() {
        return testStore.getUserId();
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        testStore.addExperimentListener(listener);
    }

    /**
     * Throws ConfigurationException, undeclared, through sneakyThrow on the first name outside
     * validKeys or the first non-String value (getProperty returns null for those). Names visited
     * before that point have already been trimmed. Trimmed values are written into this object, so
     * a value that came from a defaults table becomes a direct entry.
     */
    public static void validateProperties(Properties properties) {
        // validate each item, then trim leading and trailing whitespace for safety

        Enumeration<?> propNames = properties.propertyNames();
        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();
            String value = properties.getProperty(name);
            if (value == null || !validKeys.contains(name)) {
                throw sneakyThrow(new ConfigurationException(STRINGS[1] + name));
            }
            properties.setProperty(name, value.trim());
        }
    }

    /**
     * When STRINGS[6] is present, the value stored under STRINGS[5] is returned unmapped;
     * otherwise the value under STRINGS[7] is translated through defaultValues, and null is
     * returned if that name is absent.
     */
    public static String getDefaultProperty(Properties properties) {
        if (properties.containsKey(STRINGS[6])) {
            return properties.getProperty(STRINGS[5]);
        }
        return lookupMappedValue(properties, STRINGS[7], defaultValues);
    }

    /**
     * Works like getDefaultProperty, with its own three keys and legacyValues as the translation
     * map.
     */
    public static String getLegacyProperty(Properties properties) {
        if (properties.containsKey(STRINGS[2])) {
            return properties.getProperty(STRINGS[3]);
        }
        return lookupMappedValue(properties, STRINGS[4], legacyValues);
    }

    /**
     * Returns null when STRINGS[16] is absent; otherwise returns the raw value stored under
     * STRINGS[17].
     */
    public static String getOptionalProperty(Properties properties) {
        if (properties.containsKey(STRINGS[16])) {
            return properties.getProperty(STRINGS[17]);
        }
        return null;
    }

    /**
     * An absent name yields null, while a present name whose value is not a key of map throws
     * ConfigurationException naming both. For example, a value that the map does not list fails
     * even if it differs from a listed value only by case.
     */
    private static String lookupMappedValue(Properties properties, String name, Map<String, String> map) {
        if (properties.containsKey(name)) {
            String key = properties.getProperty(name);
            if (!map.containsKey(key)) {
                throw sneakyThrow(new ConfigurationException(STRINGS[64] + name + STRINGS[65] + key));
            }
            return map.get(key);
        }
        return null;
    }

    /**
     * An absent key yields null. "123" yields 123L, but " 123" throws ConfigurationException,
     * because parseLong does not trim; validateProperties trims values only if it is called first.
     */
    public static Long getLongProperty(Properties properties) throws ConfigurationException {
        String timestamp = properties.getProperty(STRINGS[19]);
        if (timestamp != null) {
            try {
                return Long.parseLong(timestamp);
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(STRINGS[18]);
            }
        }
        return null;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case; any other text gives false, and an
     * absent key gives null.
     */
    public static Boolean getBooleanProperty(Properties p) {
        String runFlag = p.getProperty(STRINGS[0]);
        if (runFlag != null) {
            return Boolean.valueOf(runFlag);
        }
        return null;
    }

    public static String getStringProperty(Properties p) {
        return p.getProperty(STRINGS[14]);
    }

    /**
     * Same parsing as getBooleanProperty, except that an absent key gives false instead of null.
     */
    public static boolean getBooleanFlag(Properties p) {
        String flag = p.getProperty(STRINGS[15]);
        if (flag != null) {
            return Boolean.valueOf(flag);
        }
        return false;
    }

    /**
     * The memory cache is cleared first; if that clear throws, the disk cache is left untouched.
     */
    public void clearCache() {
        this.memoryCache.getCache().clear();
        this.diskCache.getCache().clear();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runNamedTest(ApptimizeTest test, String methodName, String describingName) {
        // The ad hoc ExperimentData makes runTestMethod treat this as a real experiment, so the
        // info log runs and participation is recorded under a key composed from describingName.
        return runTestMethod(test, new ExperimentData(methodName, describingName, false, null, null), describingName, testStore);
    }

    // Undoes the single-character masking of a stored string literal
    private static char[] toChars(String s) {
        // Only a one-character input is altered; empty and longer inputs come back as a plain char
        // array for decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2d;
        }
        return chars;
    }

    // Decodes a string literal stored in obfuscated form
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            // Keys cycle with the position modulo 5; for example, index 6 gives 6 % 5 = 1, so that
            // char is XORed with 95. The array is changed in place, and an empty array yields an
            // empty string.
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so a checked ConfigurationException
        // passes through without a throws clause. The declared return type only lets callers write
        // throw sneakyThrow(...); the method never returns normally.
        throw (T) thrown;
    }

}
