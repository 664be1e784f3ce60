/*
 * Decides whether a value of reflective type type2 can be assigned to type1, extending
 * Class.isAssignableFrom to generic types. It dispatches on the kind of type1 and recurses on raw
 * types, type arguments, wildcard bounds and array component types until it reaches plain Class
 * checks. Type arguments are matched by position and must be equal unless the target argument is a
 * wildcard, whose bounds then decide. Combinations no branch handles yield false.
 */
package com.norsavo.phoenixshop.lib.common.utils.typeresolver;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Objects;

public class TypeToken {

  public static boolean isAssignableFrom(Type type1, Type type2) {
    Objects.requireNonNull(type1, "type1 must not be null");
    Objects.requireNonNull(type2, "type2 must not be null");

    // Equal types return true before any branch runs, which also covers a type variable or
    // wildcard compared with itself.
    if (type1.equals(type2)) {
      return true;
    }

    if (type1 instanceof Class<?>) {
      Class<?> classType1 = (Class<?>) type1;

      if (type2 instanceof Class<?>) {
        Class<?> classType2 = (Class<?>) type2;
        return classType1.isAssignableFrom(classType2);
      } else if (type2 instanceof ParameterizedType) {
        ParameterizedType parameterizedType2 = (ParameterizedType) type2;
        // Against a parameterized type only its raw class is checked, so Collection.class accepts
        // ArrayList<String> whatever the arguments; a wildcard, type variable or generic array as
        // type2 gives false.
        return classType1.isAssignableFrom((Class<?>) parameterizedType2.getRawType());
      } else {
        return false;
      }
    }

    if (type1 instanceof ParameterizedType) {
      ParameterizedType parameterizedType1 = (ParameterizedType) type1;

      if (type2 instanceof Class<?>) {
        // The reverse case also ignores type arguments: List<String> against ArrayList.class
        // compares only List with ArrayList.
        return ((Class<?>) parameterizedType1.getRawType()).isAssignableFrom((Class<?>) type2);
      } else if (type2 instanceof ParameterizedType) {
        ParameterizedType parameterizedType2 = (ParameterizedType) type2;

        // Raw types must be assignable first; then each type argument is compared in turn: a
        // wildcard argument must contain the other, any other argument must equal it, as generics
        // are invariant, e.g. List<? extends Number> takes ArrayList<Integer>, List<Number> not.
        if (!isAssignableFrom(parameterizedType1.getRawType(), parameterizedType2.getRawType())) {
          return false;
        }

        Type[] typeArgs1 = parameterizedType1.getActualTypeArguments();
        Type[] typeArgs2 = parameterizedType2.getActualTypeArguments();

        // Arguments are paired by index across the two raw types, so Map<String, Integer> against
        // HashMap<String, Integer> compares String with String and Integer with Integer; differing
        // counts cannot be paired.
        if (typeArgs1.length != typeArgs2.length) {
          return false;
        }

        for (int i = 0; i < typeArgs1.length; i++) {
          if (typeArgs1[i] instanceof WildcardType ? !isAssignableFrom(typeArgs1[i], typeArgs2[i]) : !typeArgs1[i].equals(typeArgs2[i])) {
            return false;
          }
        }

        return true;
      } else {
        return false;
      }
    }

    if (type1 instanceof WildcardType) {
      WildcardType wildcardType1 = (WildcardType) type1;
      Type[] upperBounds1 = wildcardType1.getUpperBounds();
      Type[] lowerBounds1 = wildcardType1.getLowerBounds();

      // An upper-bounded wildcard defers to its bound: ? extends Number takes Integer because
      // Number takes Integer, and an unbounded ? has bound Object, so it takes any class or
      // parameterized type.
      if (upperBounds1.length == 1 && lowerBounds1.length == 0) {
        return isAssignableFrom(upperBounds1[0], type2);
      } else if (lowerBounds1.length == 1) {
        if (type2 instanceof Class<?>) {
          return isAssignableFrom(type2, lowerBounds1[0]);
        } else if (type2 instanceof ParameterizedType) {
          return isAssignableFrom(((ParameterizedType) type2).getRawType(), lowerBounds1[0]);
        } else if (type2 instanceof WildcardType) {
          WildcardType wildcardType2 = (WildcardType) type2;
          Type[] upperBounds2 = wildcardType2.getUpperBounds();
          Type[] lowerBounds2 = wildcardType2.getLowerBounds();

          // Against another wildcard, ? super Y takes ? extends X when Y takes X, and takes ?
          // super Z when Z takes Y, e.g. ? super Integer takes ? super Number.
          if (upperBounds2.length == 1 && lowerBounds2.length == 0) {
            return isAssignableFrom(lowerBounds1[0], upperBounds2[0]);
          } else if (lowerBounds2.length == 1) {
            return isAssignableFrom(lowerBounds2[0], lowerBounds1[0]);
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    if (type1 instanceof ParameterizedType) {
      if (type2 instanceof Class<?>) {
        ParameterizedType parameterizedType1 = (ParameterizedType) type1;
        Class<?> rawType1 = (Class<?>) parameterizedType1.getRawType();
        return rawType1.isAssignableFrom((Class<?>) type2);
      } else if (type2 instanceof ParameterizedType) {
        ParameterizedType parameterizedType1 = (ParameterizedType) type1;
        ParameterizedType parameterizedType2 = (ParameterizedType) type2;

        Type[] actualTypeArguments1 = parameterizedType1.getActualTypeArguments();
        Type[] actualTypeArguments2 = parameterizedType2.getActualTypeArguments();

        Type rawType1 = parameterizedType1.getRawType();
        Type rawType2 = parameterizedType2.getRawType();

        if (isAssignableFrom(rawType1, rawType2)) {
          TypeVariable<?>[] typeParameters1 = ((Class<?>) rawType1).getTypeParameters();

          if (actualTypeArguments1.length != actualTypeArguments2.length || typeParameters1.length != actualTypeArguments1.length) {
            return false;
          }

          for (int i = 0; i < actualTypeArguments1.length; i++) {
            Type actualTypeArgument1 = actualTypeArguments1[i];
            Type actualTypeArgument2 = actualTypeArguments2[i];
            TypeVariable<?> typeParameter1 = typeParameters1[i];

            if (actualTypeArgument1 instanceof TypeVariable<?>) {
              // Resolve type variables
              if (!isAssignableFrom(resolveTypeVariable(parameterizedType1, (TypeVariable<?>) actualTypeArgument1), actualTypeArgument2)) {
                return false;
              }
            } else if (actualTypeArgument1 instanceof WildcardType ? !isAssignableFrom(actualTypeArgument1, actualTypeArgument2) : !actualTypeArgument1.equals(actualTypeArgument2)) {
              return false;
            }
          }

          return true;
        }
        return false;
      } else if (type2 instanceof WildcardType) {
        WildcardType wildcardType2 = (WildcardType) type2;

        if (isAssignableFrom(type1, wildcardType2.getUpperBounds()[0])) {
          return true;
        }

        Type[] lowerBounds2 = wildcardType2.getLowerBounds();
        if (lowerBounds2.length == 1 && isAssignableFrom(type1, lowerBounds2[0])) {
          return true;
        }

        return false;
      } else {
        return false;
      }
    } else if (type1 instanceof GenericArrayType) {
      // Generic arrays compare component types, so List<? extends Number>[] takes List<Integer>[];
      // a generic array against any Class, even an array class, gives false.
      if (type2 instanceof GenericArrayType) {
        GenericArrayType genericArrayType1 = (GenericArrayType) type1;
        GenericArrayType genericArrayType2 = (GenericArrayType) type2;

        return isAssignableFrom(
          genericArrayType1.getGenericComponentType(),
          genericArrayType2.getGenericComponentType()
        );
      } else {
        return false;
      }
    }

    // Remaining cases, such as a type variable as type1 that is not equal to type2, are not
    // assignable.
    return false;
  }

  /**
   * Finds the variable among the raw class's declared parameters and returns the actual argument
   * at that index, e.g. K in Map<String, Integer> gives String; a variable the class does not
   * declare comes back unchanged.
   */
  private static Type resolveTypeVariable(ParameterizedType type, TypeVariable<?> typeVariable) {
    Class<?> rawType = (Class<?>) type.getRawType();
    TypeVariable<?>[] typeParameters = rawType.getTypeParameters();

    for (int i = 0; i < typeParameters.length; i++) {
      if (typeParameters[i].equals(typeVariable)) {
        return type.getActualTypeArguments()[i];
      }
    }
    return typeVariable;
  }
}
