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
    List components = new ArrayList();
    for (Component component : componentRegistrar.getComponents()) {
      String name = component.getName();
      if (name != null) {
        Component original = component;
        // Wrap the factory so each component creation runs inside a named trace section
        component = component.withFactory(container -> runTraced(name, original, container));
      }
      components.add(component);
    }
    return components;
  }

  private static Object runTraced(String name, Component component, ComponentContainer container) {
    try {
      FirebaseTrace.pushTrace(name);
      return component.getFactory().create(container);
    } finally {
      FirebaseTrace.popTrace();
    }
  }
}
