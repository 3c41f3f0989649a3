// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.form.field.events;

/** Stand-in for the platform's forms (not the platform's code): called before a picker opens. */
@FunctionalInterface
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
