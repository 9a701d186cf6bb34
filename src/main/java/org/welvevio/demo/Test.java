/*
 * Tries out an in-memory hash triple store, then a graph built over the same store type. It adds
 * seven integer-keyed triples and prints the whole store and several find results, leaving null in
 * the positions not fixed. It then sets, replaces and clears node properties and adds typed edges,
 * printing as it goes. Some collections are taken before a change and printed again afterwards, so
 * the output shows whether they follow later updates.
 */
package org.welvevio.demo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.welvevio.Edge;
import org.welvevio.FGraph;
import org.welvevio.Node;
import org.welvevio.base.DefaultGraph;
import org.welvevio.tstore.TripleStore;
import org.welvevio.tstore.mem.HashTripleStore;

public class Test
{
    public Test()
    {
    }
 
    public static void main( String[] args )
    {   
        // The three class arguments give the types of the three triple parts that add and find
        // use, here String, Integer and String.
        TripleStore<String,Integer,String> test = HashTripleStore.create("test", String.class, Integer.class, String.class); 
        test.add("A", 1, "B");
        test.add("A", 2, "C");
        test.add("A", 3, "D");
        test.add("A", 4, "E");
        test.add("E", 1, "F");
        test.add("E", 2, "G");
        // This triple points from E back to A, so the edges form a cycle.
        test.add("E", 3, "A");
 
        System.out.println("test:" + test);
        // The store is passed to LinkedHashSet as a collection of triples; the set keeps the order
        // in which they are iterated.
        Set all = new LinkedHashSet<>(test); 
        System.out.println("All:" + all);
        Set some = new LinkedHashSet<>(test.find( "A", null, null )); 
        System.out.println("Some:" + some);
        Set more = new LinkedHashSet<>(test.find( "E", null, null )); 
        System.out.println("More:" + more);
        // Only the middle part is fixed, to 1.
        more = new LinkedHashSet<>(test.find(null, 1, null)); 
        System.out.println("More:" + more);
                
        FGraph g = DefaultGraph.create(HashTripleStore.FACTORY);
        Node n1 = g.newNode();
        Node n2 = g.newNode();
        Node n3 = g.newNode();
        Node n4 = g.newNode();
        System.out.println("Node 1:" + n1);
        System.out.println("Node 2:" + n2);
        System.out.println("Node 3:" + n3);
 
        n2.put("test", "My test");
        // A second put on the same key; the printed values show what "test" holds afterwards.
        n2.put("test", "A test");
        n2.put("something", "Something else");
        
        n3.put("foo", "bar");
 
        // names is taken before "something2" is added and printed again afterwards, next to a
        // fresh entrySet.
        Set<String> names = n2.keySet();
        System.out.println("Got the names set for n2.");
        System.out.println("keys for 1:" + n1.keySet());
        System.out.println("keys for 2:" + names);
        System.out.println("Values:");
        for( String s : n2.keySet() ) {
            System.out.println(s + " = " + n2.get(s));
        }
        n2.put("something2", "Another thing");
        System.out.println("keys for 2 again:" + names);
        System.out.println("Values again:" + n2.entrySet());
        n2.clear();
        System.out.println("Values again after clearing:" + n2.entrySet());
        System.out.println("Other values after clearing:" + n3.entrySet());
        
        g.addEdge(n1, n2, "test1");
        g.addEdge(n1, n3, "test1");
        g.addEdge(n3, n1, "test1");
        // A second edge from n1 to n2, this time of type "test2", so n1.edges() lists both types.
        g.addEdge(n1, n2, "test2");
 
        System.out.println("Getting edges for:" + n1 + ", test1");
        // edges1 is taken before the n1-to-n4 edge is added, and is printed again as "old" beside
        // a fresh edges call.
        Collection<Edge> edges1 = n1.edges("test1");
        System.out.println("Got edge collection...");
        System.out.println("test1 edges:" + edges1);
        g.addEdge(n1, n4, "test1");
        System.out.println("test1 edges old:" + edges1);
        System.out.println("test1 edges new:" + n1.edges("test1"));
        System.out.println("all n1 edges:" + n1.edges());
        System.out.println("Removing n2...");
        // n2's edges are cleared before the node is deleted; the last print shows what is left on
        // n1.
        g.clearEdges(n2);
        n2.delete();
        System.out.println("all n1 edges:" + n1.edges());
    }
}
