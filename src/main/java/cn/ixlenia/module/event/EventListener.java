package cn.ixlenia.module.event;

public interface EventListener {
    void onEvent(EventMessage msg);
}
