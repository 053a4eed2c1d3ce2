// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: binds @ViewInject fields and
// @OnClick / @OnCompoundButtonCheckedChange / @OnRadioGroupCheckedChange methods (private ones too) of the
// handler's class and its superclasses up to the android classes, looking the ids up on the activity or root view.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
	public static void inject(Activity activity) {
		inject(activity, activity, null);
	}

	public static void inject(Object handler, View root) {
		inject(handler, null, root);
	}

	private static void inject(Object handler, Activity activity, View root) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			classes.add(0, c); // superclasses first, so a subclass's binding wins
		}
		// Only @ViewInject and these three listener annotations are handled here; xUtils 2 also
		// injects @ResInject resources and binds more events, such as long clicks and item clicks.
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) continue;
				try {
					f.setAccessible(true);
					f.set(handler, find(activity, root, vi.value()));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				m.setAccessible(true);
				OnClick click = m.getAnnotation(OnClick.class);
				if (click != null) {
					for (int id : click.value()) {
						View v = find(activity, root, id);
						if (v != null) v.setOnClickListener(view -> call(m, handler, view));
					}
				}
				OnCompoundButtonCheckedChange check = m.getAnnotation(OnCompoundButtonCheckedChange.class);
				if (check != null) {
					for (int id : check.value()) {
						CompoundButton v = (CompoundButton) find(activity, root, id);
						if (v != null) v.setOnCheckedChangeListener((b, checked) -> call(m, handler, b, checked));
					}
				}
				OnRadioGroupCheckedChange radio = m.getAnnotation(OnRadioGroupCheckedChange.class);
				if (radio != null) {
					for (int id : radio.value()) {
						RadioGroup v = (RadioGroup) find(activity, root, id);
						if (v != null) v.setOnCheckedChangeListener((g, checkedId) -> call(m, handler, g, checkedId));
					}
				}
			}
		}
	}

	private static View find(Activity activity, View root, int id) {
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	private static void call(Method m, Object handler, Object... args) {
		try {
			m.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			if (t instanceof Error) throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
