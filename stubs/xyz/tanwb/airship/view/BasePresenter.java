/*
 * Stand-in for the outside library's presenter base class (no registry serves it):
 * util.BasicActivity uses it only as a type bound, so it is empty.
 */
package xyz.tanwb.airship.view;

public class BasePresenter {
}
