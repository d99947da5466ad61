package trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentRegistrar implements ComponentRegistrarProcessor {
  @Override
  public List processRegistrar(ComponentRegistrar componentRegistrar) {
    List arrayList = new ArrayList();
    for (Component componentHolder : componentRegistrar.getComponents()) {
      String name = componentHolder.getName();
      if (name != null) {
        Component original = componentHolder;
        // Wrap the factory so each component creation runs inside a named trace section
        componentHolder = componentHolder.withFactory(componentInput -> runTraced(name, original, componentInput));
      }
      arrayList.add(componentHolder);
    }
    return arrayList;
  }

  private static Object runTraced(String name, Component componentHolder, ComponentContainer componentInput) {
    try {
      FirebaseTrace.pushTrace(name);
      return componentHolder.getFactory().create(componentInput);
    } finally {
      FirebaseTrace.popTrace();
    }
  }
}
