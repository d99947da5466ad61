package trace;

import b4.Component;
import b4.ComponentContainer;
import b4.j_2;

import com.google.firebase.components.ComponentRegistrar;

import trace.c_2;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentRegistrar implements j_2 {
  @Override
  public List a(ComponentRegistrar componentRegistrar) {
    List arrayList = new ArrayList();
    for (Component componentHolder : componentRegistrar.getComponents()) {
      String name = componentHolder.i();
      if (name != null) {
        Component original = componentHolder;
        // Wrap the factory so each component creation runs inside a named trace section
        componentHolder = componentHolder.t(componentInput -> runTraced(name, original, componentInput));
      }
      arrayList.add(componentHolder);
    }
    return arrayList;
  }

  private static Object runTraced(String name, Component componentHolder, ComponentContainer componentInput) {
    try {
      c_2.b(name);
      return componentHolder.h().a(componentInput);
    } finally {
      c_2.a();
    }
  }
}
