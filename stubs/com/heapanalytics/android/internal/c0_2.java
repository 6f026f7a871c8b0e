/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): puts
 * the original class names back into a tracked message, from a map of obfuscated name to original
 * name, for the pageview's activity, a click's view and activity, and the visible fragments.
 * Names not in the map stay as they are.
 */
package com.heapanalytics.android.internal;

import java.util.Map;

public class c0_2 {

    public EventProtos.Message a(EventProtos.Message message, Map<String, String> classMap) {
        if (classMap.isEmpty()) {
            return message;
        }
        EventProtos.Message.Builder builder = message.toBuilder();
        if (message.hasPageviewInfo() && message.getPageviewInfo().hasActivity()) {
            EventProtos.ActivityInfo activity = message.getPageviewInfo().getActivity();
            builder.setPageviewInfo(message.getPageviewInfo().toBuilder()
                    .setActivity(activity.toBuilder().setClassName(name(activity.getClassName(), classMap))));
        }
        if (message.hasEvent()) {
            EventProtos.Event event = message.getEvent();
            EventProtos.Event.Builder eventBuilder = event.toBuilder();
            if (event.hasClick()) {
                EventProtos.Event.Click click = event.getClick();
                EventProtos.Event.Click.Builder clickBuilder = click.toBuilder();
                if (click.hasView()) {
                    clickBuilder.setView(click.getView().toBuilder()
                            .setClassName(name(click.getView().getClassName(), classMap)));
                }
                if (click.hasActivity()) {
                    clickBuilder.setActivity(click.getActivity().toBuilder()
                            .setClassName(name(click.getActivity().getClassName(), classMap)));
                }
                eventBuilder.setClick(clickBuilder);
            }
            for (int i = 0; i < event.getVisibleFragmentsCount(); i++) {
                EventProtos.FragmentInfo fragment = event.getVisibleFragments(i);
                eventBuilder.setVisibleFragments(i, fragment.toBuilder()
                        .setClassName(name(fragment.getClassName(), classMap)));
            }
            builder.setEvent(eventBuilder);
        }
        return builder.build();
    }

    private static String name(String className, Map<String, String> classMap) {
        String original = classMap.get(className);
        return original != null ? original : className;
    }
}
