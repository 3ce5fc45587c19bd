package Conditions;

/** The parameters of one condition call; the web view's conditions take none. */
public class CCndExtension {
}
