/*
 * Builds a dynamic-proxy implementation of any interface for tests. Every call is logged as text,
 * and its return value comes either from a map keyed by method name or from a default chosen by
 * the return type.
 */
package app.screens;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-ins for the interactor interfaces the screens' view models take: each call is recorded as
 * "name(args)", a method named in answers returns that value, LiveData getters return one
 * MutableLiveData per name, anything else its type's default.
 */
public final class Fakes {

    private Fakes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Map<String, Object> answers, List<String> calls) {
        // There is one map per proxy, so repeated calls of the same LiveData getter return the
        // same MutableLiveData. That lets a test set values on exactly what the code under test
        // observes.
        Map<String, Object> liveData = new HashMap<>();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            // Object's own methods are answered directly and are not logged: equals compares
            // identity, hashCode is the identity hash, and toString gives the interface's simple
            // name.
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            StringBuilder call = new StringBuilder(name).append('(');
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // Kotlin Continuation arguments of suspend functions are left out of the log.
                    // The remaining arguments are joined with commas using their toString.
                    if (args[i] instanceof kotlin.coroutines.Continuation) continue;
                    if (i > 0) call.append(',');
                    call.append(args[i]);
                }
            }
            calls.add(call.append(')').toString());
            // Answers are matched by method name only, so overloads share one answer, and a mapped
            // null is returned as null.
            if (answers.containsKey(name)) return answers.get(name);
            Class<?> returnType = method.getReturnType();
            if (LiveData.class.isAssignableFrom(returnType)) return liveData.computeIfAbsent(name, n -> new MutableLiveData<>());
            // Primitive boolean, int and long returns get their zero values. Other return types,
            // including interfaces, get null.
            if (returnType == boolean.class) return false;
            if (returnType == int.class) return 0;
            if (returnType == long.class) return 0L;
            return null;
        });
    }
}
