// Stand-in for the app-core SDK's event subscriber (not on Maven Central): hands events of a type
// to a handler on an executor.
package events;

import java.util.concurrent.Executor;

public interface EventSubscriber {

    <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler);

    interface Handler<T> {
        void handle(T event);
    }
}
