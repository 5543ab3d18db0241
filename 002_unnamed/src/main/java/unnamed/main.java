/*
 * Declares an empty public class with a package-private constructor.
 */
package unnamed;

public class main
{

    main()
    {
    }

}
