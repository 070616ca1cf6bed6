// Stand-in for the ru.ok.tracer SDK, which no registry serves: one feature's configuration, listed by the application.
package ru.ok.tracer;

public interface TracerConfiguration {
}
