package cinnamon.shaded.dynamic;

import cinnamon.shaded.datastructure.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public final class Reflective {
  private Reflective() {}

  /**
   * Calls the first public static method of that name, returning a returnType, whose every
   * parameter is filled from the arguments. An exception it throws is rethrown as it is.
   */
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> callFirstStaticMethod(ClassLoader classLoader,
                                                      String className,
                                                      String methodName,
                                                      List<Pair<Class<?>, Object>> arguments,
                                                      Class<?> returnType,
                                                      Consumer<String> onError) throws Throwable {
    final Class<?> clazz;
    try {
      clazz = Class.forName(className, true, classLoader);
    } catch (ClassNotFoundException ex) {
      onError.accept("Cannot load class [" + className + "]: " + ex);
      return Optional.empty();
    }

    for (Method method : clazz.getMethods()) {
      if ( method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) && returnType.isAssignableFrom(method.getReturnType()) ) {
        final Object[] values = fill(method.getParameterTypes(), arguments);
        if ( values != null ) {
          try {
            return Optional.ofNullable((T) method.invoke(null, values));
          } catch (InvocationTargetException ex) {
            throw ex.getCause();
          }
        }
      }
    }

    onError.accept("No static method [" + className + "." + methodName + "] fits the arguments");
    return Optional.empty();
  }

  /**
   * Creates an instance through the first public constructor whose every parameter is filled from
   * the arguments. Any failure is told to onError and gives an empty result.
   */
  public static Optional<Object> createInstance(String className,
                                                ClassLoader classLoader,
                                                List<Pair<Class<?>, Object>> arguments,
                                                Consumer<String> onError) {
    try {
      for (Constructor<?> constructor : Class.forName(className, true, classLoader).getConstructors()) {
        final Object[] values = fill(constructor.getParameterTypes(), arguments);
        if ( values != null ) {
          return Optional.of(constructor.newInstance(values));
        }
      }
      onError.accept("No constructor of [" + className + "] fits the arguments");
    } catch (Throwable ex) {
      onError.accept("Cannot create [" + className + "]: " + ex);
    }
    return Optional.empty();
  }

  /**
   * A parameter takes the value of the first argument whose class fits its type. null when one
   * cannot be filled.
   */
  private static Object[] fill(Class<?>[] parameterTypes, List<Pair<Class<?>, Object>> arguments) {
    final Object[] values = new Object[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      Pair<Class<?>, Object> match = null;
      for (Pair<Class<?>, Object> argument : arguments) {
        if ( parameterTypes[i].isAssignableFrom(argument.first) ) {
          match = argument;
          break;
        }
      }
      if ( match == null ) {
        return null;
      }
      values[i] = match.second;
    }
    return values;
  }
}
