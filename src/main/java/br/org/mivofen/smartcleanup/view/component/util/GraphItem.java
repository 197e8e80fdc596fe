package br.org.mivofen.smartcleanup.view.component.util;

/**
 * Item of the home screen's storage graph.
 */
public class GraphItem {
}
