/*
 * Validates a JSONObject against an ordered list of rules. Each rule names a key path, and its
 * last key is tested on the object reached by the keys before it. The builder methods append rules
 * and return the checker, so calls can be chained. check walks each rule's path with findParent
 * and stops at the first rule that fails or whose path cannot be followed.
 */
package cn.m4399.operate.support.network.toolbox;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.NetworkManager;

public class JsonChecker {
    private final List<Rule> rules = new ArrayList<>();

    // Follows all keys of the path but the last one
    private JSONObject findParent(JSONObject source, String... path) {
        // A null or empty path gives null, which check treats as a failure. For a one-key path the
        // loop does not run and source itself is returned.
        if (null == path || path.length <= 0) {
            return null;
        }
        JSONObject parent = source;
        // For the path data, user, id this walks source.data and then .user and returns that
        // object. A missing or non-object step leaves null, and the next iteration returns it.
        for (int i = 0; i < path.length - 1; i++) {
            if (null == parent) {
                return null;
            }
            parent = parent.optJSONObject(path[i]);
        }
        return parent;
    }

    public JsonChecker addExists(String... path) {
        rules.add(new ExistsRule(path));
        return this;
    }

    public JsonChecker addNonEmpty(String... path) {
        rules.add(new NonEmptyRule(path));
        return this;
    }

    /**
     * With no rules, any target passes, even null.
     */
    public boolean check(JSONObject target) {
        if (rules.size() <= 0) {
            return true;
        }
        for (Rule rule : rules) {
            JSONObject parent = findParent(target, rule.path);
            if (null != parent) {
                if (!rule.matches(parent)) {
                    NetworkManager.logger.d("Check ''{0}'' not passed, at \"{1}\"",
                            parent, Arrays.toString(rule.path));
                    return false;
                }
            } else {
                NetworkManager.logger.d("Retrieve ''{0}'' on src failed",
                        Arrays.toString(rule.path));
                return false;
            }
        }
        return true;
    }

    public JsonChecker addEquals(Object expected, String... path) {
        rules.add(new EqualsRule(expected, path));
        return this;
    }

    // Other names the callers use for the members above.
    public JsonChecker expect(Object expected, String... path) { return addEquals(expected, path); }
    public JsonChecker expectCode(Object expected, String... path) { return addEquals(expected, path); }
    public JsonChecker requireValue(Object expected, String... path) { return addEquals(expected, path); }
    public JsonChecker require(String... path) { return addExists(path); }
    public JsonChecker requireKey(String... path) { return addExists(path); }
    public JsonChecker dataKey(String... path) { return addExists(path); }

    public JsonChecker addInstanceOf(Class<?> klass, String... path) {
        rules.add(new InstanceRule(klass, path));
        return this;
    }

    private abstract static class Rule {
        final String[] path;

        Rule(String[] path) {
            this.path = path;
        }

        String lastKey() {
            return path[path.length - 1];
        }

        abstract boolean matches(JSONObject target);
    }

    private static class EqualsRule extends Rule {
        final Object expected;

        EqualsRule(Object expected, String[] path) {
            super(path);
            this.expected = expected;
        }

        @Override
        boolean matches(JSONObject target) {
            // A string value is compared with the expected value's text, so an expected 200
            // matches "200". Other values use expected.equals, which is type-sensitive, so Integer
            // 1 does not match Long 1. An expected null never equals an explicit JSON null,
            // because opt returns that as JSONObject.NULL.
            final Object obj = target.opt(lastKey());
            if (obj instanceof String) {
                return obj.equals(String.valueOf(expected));
            }
            //noinspection ObjectEquality
            return (null == expected && null == obj) ||
                    (null != expected && expected.equals(obj));
        }
    }

    private static class ExistsRule extends Rule {
        ExistsRule(String[] path) {
            super(path);
        }

        @Override
        boolean matches(JSONObject target) {
            // An explicit JSON null comes back as JSONObject.NULL, so it counts as present.
            return null != target.opt(lastKey());
        }
    }

    private static class NonEmptyRule extends Rule {
        NonEmptyRule(String[] path) {
            super(path);
        }

        @Override
        boolean matches(JSONObject target) {
            // Strings and arrays must be non-empty. Any other present value passes, including an
            // empty object or JSON null.
            final Object obj = target.opt(lastKey());
            if (null == obj) {
                return false;
            }
            if (obj instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(obj));
            }
            if (obj instanceof JSONArray) {
                return ((JSONArray) obj).length() > 0;
            }
            return true;
        }
    }

    private static class InstanceRule extends Rule {
        private final Class<?> klass;

        InstanceRule(Class<?> klass, String[] path) {
            super(path);
            this.klass = klass;
        }

        @Override
        boolean matches(JSONObject target) {
            final Object obj = target.opt(lastKey());
            // isInstance is false for null, so an absent key fails.
            return klass.isInstance(obj);
        }
    }
}
